package com.caldazo.app.bus

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caldazo.app.Settings
import com.caldazo.core.AppDB
import com.caldazo.core.BusFlight
import com.caldazo.core.BusMatcher
import com.caldazo.core.CrewBus
import com.caldazo.core.CrewBusPage
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.PlanDutyKind
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/// The crew-bus timetable: reads a day's timetable page from the portal and
/// finds the buses that belong to the user's flights.
///
/// Reads are cached for a short while, a read already in progress is shared
/// with later callers, and reads run one after another in the order asked.
class CrewBusModel(
    private val context: Context,
    private val settings: Settings,
    /// The store the sign-in flow keeps the bus password in.
    val passwordStore: BusPasswordStore,
    transport: BusTransport? = null,
) {

    enum class State { Idle, Loading, Loaded, Failed }

    enum class Failure { Cancelled, CouldNotRead }

    class DayRead(
        val day: String,
        val buses: List<CrewBus>,
        val unreadable: Int,
        val at: Instant,
    )

    var state by mutableStateOf(State.Idle)
        private set

    /// The read behind the sheet on the tab still showing. Cleared as soon as
    /// the tab moves to another day.
    var tabRead by mutableStateOf<DayRead?>(null)
        private set

    /// The leg matcher, built from the flights among the upcoming duties.
    /// Empty until those duties have been read.
    var matcher by mutableStateOf(BusMatcher(listOf()))
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /// The portal login: the saved override, or the company id when none is
    /// saved.
    fun loginID(): String = settings.getString("bus.loginID").ifEmpty {
        settings.companyID
    }

    /// Set once a fetch has returned a readable timetable.
    var signedIn by mutableStateOf(false)
        private set

    /// Whether a read can go ahead without prompting: already signed in, or
    /// the sign-in flow holds a credential it can use quietly.
    val canReadQuietly: Boolean
        get() = signedIn || flow.hasQuietCredential

    // --- sign-in and failures ---

    /// The prompts the sign-in flow asks through.
    val signIn = CrewBusSignIn()

    private val flow = BusSignInFlow(passwordStore, ::loginID, transport ?: PortalBusTransport(context), signIn)

    /// Why the last read failed.
    var lastFailure by mutableStateOf(Failure.CouldNotRead)
        private set

    /// Finished reads, kept while fresh, and reads in progress, which later
    /// callers wait on instead of starting another.
    private val cache = HashMap<String, DayRead>()
    private val running = HashMap<String, Deferred<DayRead?>>()

    /// The last read started. Each read waits for the one before it, so the
    /// fetches run one at a time in the order they were asked for.
    private var lastRead: Deferred<DayRead?>? = null

    /// The day the tab is showing; a read finishing for any other day is not
    /// shown.
    private var tabDay: String = ""

    /// Loads the day the tab shows: first the user's flights for the matcher,
    /// then the day's timetable.
    suspend fun load(day: String, appDB: AppDB, force: Boolean) {
        tabDay = day
        // Reloading the same day keeps the old sheet on show while the new read runs.
        if (tabRead?.day != day) tabRead = null
        state = State.Loading
        loadMyFlights(day, appDB)
        val read = read(day, force)
        // The tab may have moved to another day while this read ran; its
        // answer is then not shown, though it stays in the cache.
        if (tabDay != day) return
        tabRead = read
        state = if (read == null) State.Failed else State.Loaded
    }

    // --- the day sheet and the buses of a flight ---

    /// Null when the timetable could not be read.
    suspend fun busesOn(day: String): List<CrewBus>? = read(day, false)?.buses

    /// Every bus this flight could be on, each paired with its day, read from
    /// each of the flight's bus days. Null when any read failed: a partial
    /// list would give a wrong answer.
    suspend fun buses(flight: BusFlight): List<Pair<String, CrewBus>>? {
        val all = mutableListOf<Pair<String, CrewBus>>()
        for (day in CrewBusPage.busDays(flight)) {
            // The first day that cannot be read ends the whole lookup with null.
            val read = read(day, false) ?: return null
            all += read.buses.filter { CrewBusPage.isBus(it, day, flight) }.map { day to it }
        }
        return all
    }

    private suspend fun read(day: String, force: Boolean): DayRead? {
        if (!force) {
            val hit = cache[day]
            if (hit != null && hit.fresh()) return hit
        }
        // A second caller for the same day shares the read in progress, even when force is set.
        running[day]?.let { return it.await() }
        // The time this read was asked for; the fetch stops once a sign-in
        // has been cancelled since then.
        val issued = Instant.now()
        val before = lastRead
        // Lazy so the read can be recorded in running and lastRead before any of its work begins.
        // The body runs on the main dispatcher of scope; only parsing moves to Default.
        val work = scope.async(start = CoroutineStart.LAZY) {
            // Reads are chained: this one waits on the one started before it, whatever its day,
            // and a failed read yields null rather than throwing, so the chain goes on.
            before?.await()
            val read = try {
                fetch(day, issued)
            } catch (e: CancellationException) {
                // Cancellation is passed on rather than counted as a failed read.
                throw e
            } catch (e: Exception) {
                Log.e("CaldaZo", "bus read failed: ${e::class.java.simpleName}")
                lastFailure = Failure.CouldNotRead
                null
            }
            // The running entry is dropped before the result is cached; stale entries for every
            // day are pruned on each finished read, and a failed read leaves any cached entry for
            // the day in place.
            running.remove(day)
            cache.values.removeAll { !it.fresh() }
            if (read != null) cache[day] = read
            read
        }
        running[day] = work
        lastRead = work
        // Started only once it is recorded as the last read, so the next read
        // waits behind it.
        work.start()
        return work.await()
    }

    /**
     * Fresh while under five minutes old: a read stamped at 10:00 is served until just before
     * 10:05.
     */
    private fun DayRead.fresh() = Duration.between(at, Instant.now()) < FRESH_FOR

    /// Up to two tries, stopping early when the sign-in was cancelled or the
    /// flow reports a cancel.
    private suspend fun fetch(day: String, issued: Instant): DayRead? {
        var attempt = 0
        // A page that comes back but cannot be parsed uses up an attempt too; a cancel is checked
        // before each try.
        while (attempt < 2 && !signIn.cancelled(issued)) {
            // The portal takes the day without dashes, so "yyyy-MM-dd" becomes "yyyyMMdd".
            when (val reading = flow.fetch(day.replace("-", ""))) {
                is BusFetch.Html -> {
                    val read = withContext(Dispatchers.Default) { CrewBusPage.read(reading.html) }
                    if (read != null) {
                        // Marked signed in only once a page has parsed, not merely returned.
                        signedIn = true
                        flow.accepted()
                        // Unreadable rows are only logged.
                        if (read.unreadable > 0) {
                            Log.e("CaldaZo", "bus timetable $day: ${read.unreadable} of ${read.rows} rows unreadable")
                        }
                        Log.i("CaldaZo", "bus timetable $day: ${read.buses.size} buses")
                        // The stamp is taken after parsing, so freshness counts from the parsed
                        // result.
                        return DayRead(day, read.buses, read.unreadable, Instant.now())
                    }
                }
                BusFetch.Cancelled -> break
                // Tried again while attempts are left.
                BusFetch.Failed -> {}
            }
            attempt++
        }
        Log.e("CaldaZo", "bus timetable unreadable for $day")
        // Cancelled only when the sign-in shows a cancel since this read was asked for; a flow
        // cancel alone still counts as CouldNotRead.
        lastFailure = if (signIn.cancelled(issued)) Failure.Cancelled else Failure.CouldNotRead
        return null
    }

    private suspend fun loadMyFlights(day: String, appDB: AppDB) {
        // Duties are read from three days before the day shown.
        val from = CrewBusPage.shift(day, -3)
        val duties = try {
            withContext(Dispatchers.IO) {
                appDB.queue.read { LogbookEntryRepository.fetchUpcomingDuties(from, 60, it) }
            }
        } catch (e: Throwable) {
            // A failed duties read leaves the matcher empty but lets the timetable load go on.
            listOf()
        }
        matcher = BusMatcher(duties.filter { it.kind == PlanDutyKind.flight }.map(::BusFlight))
    }

    private companion object {
        /// How long a read timetable is served from the cache.
        val FRESH_FOR: Duration = Duration.ofMinutes(5)
    }
}
