package com.caldazo.app.export

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caldazo.core.AppDB
import com.caldazo.core.CalendarEventPlan
import com.caldazo.core.CalendarOption
import com.caldazo.core.CalendarSyncResult
import com.caldazo.core.CalendarSyncRun
import com.caldazo.core.CalendarSyncRunError
import com.caldazo.core.CalendarSyncTarget
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.SyncMonthWindow
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tag string for this file's log output.
 */
private const val TAG = "CaldaZo"

/**
 * Owns the calendar export workflow for the Export hub: the access gate,
 * the calendar pick, naming a new calendar, syncing and the receipt.
 */
class ExportHubModel(context: Context) {

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other launches.
     * Main.immediate runs a launch on the spot when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val exporter = CalendarContractExporter(appContext)

    /** Whether calendar access is currently granted. */
    var hasAccess by mutableStateOf(hasCalendarAccess(appContext))
        private set

    var calendars by mutableStateOf<List<CalendarOption>>(emptyList())
        private set

    /** The remembered selection is restored only after we know it still exists there. */
    var selectedCalendarID by mutableStateOf<String?>(null)

    var isLoadingCalendars by mutableStateOf(false)
        private set
    var isSyncing by mutableStateOf(false)
        private set

    /** Status text of the last calendar operation. */
    var syncMessage by mutableStateOf<String?>(null)

    /** Set when the last calendar operation failed because access was denied. */
    var calendarAccessDenied by mutableStateOf(false)
        private set

    var isNamingCalendar by mutableStateOf(false)
    var newCalendarName by mutableStateOf("EVA Duty")
    var isCreatingCalendar by mutableStateOf(false)
        private set

    /** Re-reads whether calendar access is granted. */
    fun refreshAccess() {
        hasAccess = hasCalendarAccess(appContext)
    }

    /** Clears the calendar list and reports the denial if access is still missing. */
    fun accessWasDenied() {
        refreshAccess()
        // If access was granted in the meantime, the current list and message are kept.
        if (hasAccess) return
        calendars = emptyList()
        syncMessage = CalendarExportError.AccessDenied.message
        calendarAccessDenied = true
    }

    /** Reloads the calendars and selects [calendarID] if nothing is selected and it still exists. */
    suspend fun restoreStoredSelection(calendarID: String) {
        // Skipped while another operation is running or without access.
        if (isSyncing || isLoadingCalendars || !hasAccess) return
        loadCalendars()
        // This only fills an empty selection and never overrides a pick made meanwhile.
        if (selectedCalendarID == null && calendars.any { it.id == calendarID }) {
            selectedCalendarID = calendarID
        }
    }

    suspend fun loadCalendars() {
        // Cleared at the start so a denial from an earlier attempt does not linger after a
        // success.
        calendarAccessDenied = false
        isLoadingCalendars = true
        try {
            calendars = exporter.writableCalendars()
            val id = selectedCalendarID
            // A selection whose calendar is no longer writable or present is dropped.
            if (id != null && calendars.none { it.id == id }) {
                selectedCalendarID = null
            }
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: CalendarExportError) {
            calendars = emptyList()
            syncMessage = thrown.message
            calendarAccessDenied = thrown == CalendarExportError.AccessDenied
        } catch (thrown: Exception) {
            Log.e(TAG, "calendar list failed", thrown)
            calendars = emptyList()
            syncMessage = thrown.message ?: "The calendars could not be read."
        } finally {
            isLoadingCalendars = false
        }
    }

    /**
     * Creates a calendar named [newCalendarName], reloads the list and
     * selects the new calendar. Returns its id, or null when the name is
     * empty or the creation failed.
     */
    suspend fun createCalendar(): String? {
        val title = newCalendarName.trim()
        if (title.isEmpty()) return null
        isCreatingCalendar = true
        calendarAccessDenied = false
        return try {
            val option = exporter.createCalendar(title)
            // The list is re-read so the new calendar is in it before it is selected; otherwise
            // the receipt name would fall back to "calendar".
            calendars = exporter.writableCalendars()
            selectedCalendarID = option.id
            isNamingCalendar = false
            syncMessage = null
            option.id
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: CalendarExportError) {
            syncMessage = thrown.message
            calendarAccessDenied = thrown == CalendarExportError.AccessDenied
            null
        } catch (thrown: Exception) {
            Log.e(TAG, "calendar create failed", thrown)
            syncMessage = thrown.message ?: "The calendar could not be created."
            null
        } finally {
            isCreatingCalendar = false
        }
    }

    /**
     * Syncs the plan from [planMonth] onward into the selected calendar.
     *
     * Returns the receipt line, or null when no calendar is chosen or
     * the export failed.
     */
    suspend fun sync(
        appDB: AppDB,
        planMonth: String,
        pilotBase: String,
        ownerID: String
    ): String? {
        // A selection that does not parse as a Long is treated like no selection.
        val calendarID = selectedCalendarID?.toLongOrNull() ?: return null
        isSyncing = true
        calendarAccessDenied = false
        try {
            val result = runSync(appDB, calendarID, planMonth, pilotBase, ownerID)
            val parts = listOf(
                result.created to "added",
                result.updated to "updated",
                result.removed to "removed"
            ).filter { it.first > 0 }.map { "${it.first} ${it.second}" }
            var message = if (parts.isEmpty()) "Calendar already up to date"
            else "Exported · " + parts.joinToString(" · ")
            // The unchanged count is added when it is above zero or when nothing changed. For
            // example, 2 created and 5 unchanged gives "Exported · 2 added · 5 unchanged", and
            // nothing changed gives "Calendar already up to date · 0 unchanged".
            if (result.unchanged > 0 || parts.isEmpty()) {
                message += " · ${result.unchanged} unchanged"
            }
            // Flights without usable times were held rather than exported.
            if (result.needsReview > 0) {
                message += ". " + needsTimesNote(result.needsReview)
            }
            syncMessage = message
            val calendarName =
                calendars.firstOrNull { it.id == selectedCalendarID }?.title ?: "calendar"
            // The receipt is stamped in UTC.
            val stamp = ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd · HH:mm"))
            // "sent" counts created plus updated; removed events are not included.
            return "${stamp}Z · $PROVIDER_TITLE › $calendarName · " +
                "${result.created + result.updated} sent · " +
                "${result.unchanged} unchanged"
        } catch (thrown: CancellationException) {
            throw thrown
        } catch (thrown: Exception) {
            // CalendarSyncRunError wraps the real cause along with the held count. Unwrapping it
            // lets an access denial be recognised and its message shown.
            val cause = if (thrown is CalendarSyncRunError) thrown.underlying else thrown
            val held = if (thrown is CalendarSyncRunError) thrown.needsReview else 0
            // CalendarExportError carries a user-facing message, so only other failures are
            // logged.
            if (cause !is CalendarExportError) Log.e(TAG, "calendar export failed", cause)
            calendarAccessDenied = cause == CalendarExportError.AccessDenied
            syncMessage = (cause.message ?: "The export failed.") +
                if (held > 0) " ${needsTimesNote(held)}" else ""
            return null
        } finally {
            isSyncing = false
        }
    }

    /**
     * Loads the calendar duties and crew off the main thread, then
     * reconciles them against the target calendar. [wrapTarget] lets a
     * caller wrap the target before the run.
     */
    internal suspend fun runSync(
        appDB: AppDB,
        calendarID: Long,
        planMonth: String,
        pilotBase: String,
        ownerID: String,
        wrapTarget: (CalendarSyncTarget<Long, CalendarEventPlan>) -> CalendarSyncTarget<Long, CalendarEventPlan> = { it }
    ): CalendarSyncResult {
        val window = SyncMonthWindow.onward(planMonth)
        // Both reads share one queue read on the IO dispatcher.
        val (duties, crewContacts) = withContext(Dispatchers.IO) {
            appDB.queue.read { database ->
                LogbookEntryRepository.fetchCalendarDuties(database) to
                    LogbookEntryRepository.fetchCrewByKey(database)
            }
        }
        // By default wrapTarget returns the target unchanged.
        val target = wrapTarget(exporter.syncTarget(calendarID))
        return CalendarSyncRun.run(
            duties, crewContacts, window, pilotBase, ownerID, target
        )
    }

    /**
     * Fire-and-forget for row buttons. The running state is this
     * model's own, so a row needs no state of its own.
     */
    fun startSync(
        appDB: AppDB,
        planMonth: String,
        pilotBase: String,
        ownerID: String,
        onReceipt: (String) -> Unit
    ) {
        // When called on the main thread, the immediate dispatcher runs sync up to its first
        // suspension at once, and sync sets isSyncing before then, so a second tap returns here.
        if (isSyncing) return
        scope.launch {
            val receipt = sync(appDB, planMonth, pilotBase, ownerID)
            if (receipt != null) onReceipt(receipt)
        }
    }

    /**
     * Auto-export note: waits briefly for the calendars to load and a
     * calendar to be selected, then syncs without asking.
     */
    fun startSyncFromNote(
        storedCalendarID: String,
        appDB: AppDB,
        planMonth: String,
        pilotBase: String,
        ownerID: String,
        onReceipt: (String) -> Unit
    ) {
        // An empty stored id means there is no calendar to auto-export into.
        if (storedCalendarID.isEmpty()) return
        scope.launch {
            var waited = 0
            // Polls every 200 ms for at most 50 ticks, about 10 s. After the first two ticks (400
            // ms) it stops early once no load is running, because a finished load that selected
            // nothing will not select anything later.
            while (selectedCalendarID == null && waited < 50) {
                if (waited >= 2 && !isLoadingCalendars) break
                delay(200)
                waited += 1
            }
            // Checked after the wait because another sync may have started meanwhile.
            if (isSyncing) return@launch
            if (selectedCalendarID == null) {
                syncMessage = "Pick a calendar, then tap Export."
                return@launch
            }
            val receipt = sync(appDB, planMonth, pilotBase, ownerID)
            if (receipt != null) onReceipt(receipt)
        }
    }

    companion object {
        const val PROVIDER_TITLE = "Phone calendar"

        /** The note for flights that were held because they have no usable times. */
        fun needsTimesNote(held: Int): String =
            // Count and verb follow the number.
            "$held ${if (held == 1) "flight has" else "flights have"} " +
                "no usable times yet and ${if (held == 1) "was" else "were"} " +
                "not exported. Import their month again."
    }
}
