package com.caldazo.app.plan

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caldazo.core.AppDB
import com.caldazo.core.ChangeLog
import com.caldazo.core.ChangeLogLine
import com.caldazo.core.ChangeLogPresentation
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.MonthlyTotals
import com.caldazo.core.PlanCaptain
import com.caldazo.core.PlanCursor
import com.caldazo.core.PlanDuty
import com.caldazo.core.PlanDutyKind
import com.caldazo.core.PlanMonthSummary
import com.caldazo.core.planAircraftLine
import com.caldazo.core.planCaptain
import com.caldazo.core.planMonthSummary
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State holder for the Plan screen, backed by a [PlanCursor] whose state is
 * exposed to Compose through a tick counter.
 */
class PlanScreenModel(
    month: String,
    private val scope: CoroutineScope,
) {
    /** The cursor that decides which month is on screen and which duty is shown. */
    private val cursor = PlanCursor(
        month,
        todayLocalYMD(),
        Instant.now(),
    )

    /** Tick counter that nudges Compose to re-read cursor state. */
    private var tick by mutableIntStateOf(0)

    /** The local day last seen, used to detect a day change on resume. */
    private var lastSeenDay = todayLocalYMD()

    /**
     * These fields are set only by a completed load or briefing read, never directly by the UI.
     */
    var summary by mutableStateOf(PlanMonthSummary())
        private set
    var grabbedTotals by mutableStateOf<MonthlyTotals?>(null)
        private set
    var lastScheduleGrab by mutableStateOf<String?>(null)
        private set
    var briefingExtras by mutableStateOf<BriefingExtras?>(null)
        private set
    /** The plan change log lines. */
    var changeLog by mutableStateOf<List<ChangeLogLine>>(emptyList())
        private set

    /** The month now displayed. */
    val month: String get() = read { it.month }
    /** Every plan duty in the displayed month. */
    val duties: List<PlanDuty> get() = read { it.monthDuties }
    /** The duty stream the card steps through. */
    val upcomingDuties: List<PlanDuty> get() = read { it.stream }
    /** The duty the schedule card shows right now, or null. */
    val currentDuty: PlanDuty? get() = read { it.card }
    /** The local month day to highlight on the calendar. */
    val highlightedDay: Int? get() = read { it.highlightedDay }
    /** The duty the card advances to next. */
    val nextPreview: PlanDuty? get() = read { it.nextPreview }
    /** The date the card is showing. */
    val displayedDate: String get() = read { it.displayedDate }
    /** The calendar's first weekday: its columns start on Sunday. */
    val weekStartsOn: java.time.DayOfWeek get() = java.time.DayOfWeek.SUNDAY
    /** Bumped each time the plan jumps to today, so the calendar reads today's date again. */
    var todayVersion by mutableIntStateOf(0)
        private set
    /** True while the cursor needs a refetch. */
    val loading: Boolean get() = read { it.needsRefetch }

    /** Reads cursor state after touching [tick], so Compose recomposes on every bump. */
    private fun <T> read(f: (PlanCursor) -> T): T {
        // Reading the snapshot state here records a dependency for the caller, since the cursor
        // itself is not observable.
        tick
        return f(cursor)
    }

    /**
     * Show [m]'s plan and load it when the cursor needs a refetch. Takes
     * [appDB] per call.
     */
    fun showMonth(m: String, appDB: AppDB) {
        cursor.showMonth(m)
        // Every cursor mutation is followed by a bump, or Compose keeps showing the old cursor
        // state.
        tick++
        refetchIfNeeded(appDB)
    }

    /** Highlight the day of the month's duty with [stableID]. */
    fun selectDay(stableID: String) {
        duties.firstOrNull { it.key.stableID == stableID }?.day?.let(::pickDay)
    }

    /**
     * Shift the highlight to month day [day]: a pure re-highlight, never a
     * refetch.
     */
    fun pickDay(day: Int) {
        cursor.pickDay(day)
        tick++
    }

    /**
     * Advance to the next duty in the stream, fetching only when the cursor
     * says a refetch is needed.
     */
    fun nextDuty(appDB: AppDB) {
        cursor.nextDuty()
        tick++
        refetchIfNeeded(appDB)
    }

    /**
     * @brief The app came back to the foreground: jump to today only when
     *        the day changed while away (today no longer matches the last
     *        day seen) and the user didn't pick a day; otherwise just reload,
     *        keeping the user where they were.
     */
    fun returnedToApp(appDB: AppDB) {
        // A day the user picked keeps them in place even after midnight.
        if (todayLocalYMD() != lastSeenDay && cursor.pinnedDay == null) {
            jumpToToday(appDB); return
        }
        load(appDB)
    }

    /**
     * @brief Pull the calendar and card back to today and (re)load the data.
     */
    fun jumpToToday(appDB: AppDB) {
        // Reset the reference day so the next resume compares against today.
        lastSeenDay = todayLocalYMD()
        cursor.jumpToToday(todayLocalYMD(), Instant.now())
        todayVersion++
        tick++
        load(appDB)
    }

    /** Fetch the month just opened onto, when the cursor says it is needed. */
    private fun refetchIfNeeded(appDB: AppDB) {
        if (cursor.needsRefetch) load(appDB)
    }

    /** All the backing data the Plan tab shows, fetched in one off-main hop. */
    private class Snapshot(
        val duties: List<PlanDuty>,
        val lastImport: String?,
        val totals: MonthlyTotals?,
        val stream: List<PlanDuty>,
    )

    /**
     * @brief Reload the Plan data for the month to fetch and the duty
     *        stream off the main thread, then the change log.
     */
    fun load(appDB: AppDB) {
        /**
         * Capture the request before launching: the month, stream start and generation travel with
         * this load, so a later cursor move cannot change what is fetched or how the result is
         * stamped.
         */
        val month = cursor.monthToFetch
        val streamFrom = cursor.streamStart
        val generation = appDB.generation
        scope.launch {
            // On failure the error is logged and the coroutine returns, so nothing on screen
            // changes.
            val snapshot = withContext(Dispatchers.IO) {
                runCatching {
                    appDB.queue.read { db ->
                        Snapshot(
                            LogbookEntryRepository.fetchPlanDuties(month, db),
                            LogbookEntryRepository.fetchLastImport(db),
                            LogbookEntryRepository.fetchMonthlyTotals(month, db),
                            LogbookEntryRepository.fetchUpcomingDuties(streamFrom, db = db),
                        )
                    }
                }.getOrElse { e ->
                    Log.e("CaldaZo", "plan load failed", e); null
                }
            } ?: return@launch
            /* The change log arrives in its own off-main hop, after the main one. */
            val lines = withContext(Dispatchers.IO) {
                // A change-log failure falls back to an empty list and never blocks the plan data.
                runCatching {
                    ChangeLogPresentation.lines(appDB.queue.read { db -> ChangeLog.fetchRecent(2000, db) })
                }.getOrElse { e ->
                    Log.e("CaldaZo", "plan change log load failed", e); emptyList()
                }
            }
            /* Drop the result if the cursor moved to another month mid-load:
            the newer load owns the data now, so writing this stale one would
            show the wrong duties. */
            if (cursor.monthToFetch != month) return@launch
            changeLog = lines
            summary = planMonthSummary(snapshot.duties)
            lastScheduleGrab = snapshot.lastImport
            grabbedTotals = snapshot.totals
            // Today and the current instant are read when the data lands, not when the load
            // started, so a load that spans midnight places the card by the new day.
            cursor.dataLoaded(snapshot.duties, snapshot.stream, todayLocalYMD(), Instant.now(), generation)
            // Bump last, after dataLoaded, so the cursor-derived getters re-read fully updated
            // cursor state.
            tick++
        }
    }

    /**
     * @brief Briefing-only enrichment for the current flight duty: the
     *        aircraft line and the captain. Keyed to the duty's key, so a
     *        slow read cannot paint extras on a different card.
     */
    fun loadBriefingExtras(appDB: AppDB, companyID: String) {
        // Read the duty before launching; its key identifies which card the result belongs to.
        val duty = currentDuty
        // No duty or a non-flight duty clears any extras left from a previous card.
        if (duty == null || duty.kind != PlanDutyKind.flight) { briefingExtras = null; return }
        val key = duty.key
        scope.launch {
            val detail = withContext(Dispatchers.IO) {
                // A failed read yields null detail, and extras are still painted from the duty
                // alone.
                runCatching { appDB.queue.read { db -> LogbookEntryRepository.fetchDetail(key, db) } }.getOrNull()
            }
            /* If the current duty changed mid-hop, these extras are stale,
            so drop them rather than paint the wrong duty's briefing. */
            if (currentDuty?.key != key) return@launch
            briefingExtras = BriefingExtras(
                key,
                aircraft = planAircraftLine(detail?.entry?.acType, detail?.entry?.tailNo ?: duty.tailNo),
                captain = detail?.let { planCaptain(it.crew, companyID) },
            )
        }
    }

    /**
     * @brief Deletes the displayed month's entries off the main thread, then
     *        reloads.
     */
    fun deleteMonth(appDB: AppDB) {
        // The displayed month is deleted, which may differ from the month a pending load is
        // fetching.
        val month = cursor.month
        scope.launch {
            withContext(Dispatchers.IO) {
                try {
                    // A failed delete is only logged.
                    appDB.queue.transaction { db -> LogbookEntryRepository.deleteMonth(month, db) }.toInt()
                } catch (e: Exception) {
                    Log.e("CaldaZo", "deleteMonth($month) failed", e)
                }
            }
            // Reload runs whether or not the delete succeeded, so the screen shows what actually
            // remains.
            load(appDB)
        }
    }

    /** Briefing-only extras for the duty identified by [key]. */
    data class BriefingExtras(val key: LogbookEntryKey, val aircraft: String?, val captain: PlanCaptain?)
}
