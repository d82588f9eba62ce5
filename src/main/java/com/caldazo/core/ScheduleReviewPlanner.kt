/*
 * Classifies calendar duty entries into review rows marked ready, allDay or needsReview, then
 * turns the ready and allDay rows into export items for two calendar targets. row decides each
 * state through validTimedBounds, which picks and checks a UTC time pair, and syncSelection first
 * limits entries to a month window. Both export methods skip needsReview rows and fall back to an
 * all-day item from the local departure date when the timed planner yields nothing.
 */
package com.caldazo.core

import java.time.Instant
import java.time.ZoneOffset

/** Pure classification rules for the CaldaZo schedule review step before calendar export. */
object ScheduleReviewPlanner {

    /**
     * Pairs the built rows with the ids of needsReview rows; since keep is mutable, the count
     * below follows any later change to it.
     */
    data class SyncSelection(
        var rows: List<ScheduleReviewRow>,
        var keep: Set<String>,
    ) {
        val needsReviewCount: Int
            get() = keep.size
    }

    /**
     * Output keeps input order and length, one row per entry, and an empty list yields an empty
     * list.
     */
    fun rows(
        from: List<CalendarDutyEntry>,
        pilotBase: String,
    ): List<ScheduleReviewRow> = from.map { row(it, pilotBase.trim()) }

    /** Keeps entries inside [window] and collects the ids of rows that need review into [SyncSelection.keep]. */
    internal fun syncSelection(
        from: List<CalendarDutyEntry>,
        window: SyncMonthWindow,
        pilotBase: String,
    ): SyncSelection {
        // The window filter runs before rows are built, so entries outside it never appear in rows
        // or keep.
        val rows = rows(from.filter { window.contains(it.stableID) }, pilotBase)
        return SyncSelection(rows, rows.filter { it.state == ScheduleReviewState.needsReview }.map { it.id }.toSet())
    }

    fun appleCalendarPlans(
        from: List<ScheduleReviewRow>,
        crewByKey: Map<LogbookEntryKey, List<CrewMemberRecord>> = emptyMap(),
        ownerCompanyID: String = "",
        exportedAt: Instant = Instant.now(),
        pilotBase: String = "",
    ): List<CalendarEventPlan> = from
        .filter { it.state == ScheduleReviewState.ready || it.state == ScheduleReviewState.allDay }
        .mapNotNull { row ->
            when (row.state) {
                // A timed row tries the shared export planner on a one-entry list; if that returns
                // no plan, an all-day plan is used.
                ScheduleReviewState.ready -> {
                    CalendarExportPlanner.plans(listOf(row.calendarEntry), crewByKey, ownerCompanyID, exportedAt, pilotBase)
                        .firstOrNull()
                        ?: allDayPlan(row.calendarEntry)
                }
                ScheduleReviewState.allDay -> allDayPlan(row.calendarEntry)
                // Already removed by the filter above; the branch exists only because the when
                // expression must cover every enum value.
                ScheduleReviewState.needsReview -> null
            }
        }

    /**
     * Unlike the Apple path, allDay rows also try the timed Google planner first; the fallback
     * payload's description gets crew keyed by flight number, local departure date and departure
     * airport, or an empty list.
     */
    fun googleCalendarEvents(
        from: List<ScheduleReviewRow>,
        crewByKey: Map<LogbookEntryKey, List<CrewMemberRecord>> = emptyMap(),
        ownerCompanyID: String = "",
        exportedAt: Instant = Instant.now(),
        pilotBase: String = "",
    ): List<GoogleCalendarEventPayload> = from
        .filter { it.state == ScheduleReviewState.ready || it.state == ScheduleReviewState.allDay }
        .mapNotNull { row ->
            GoogleCalendarExportPlanner.events(listOf(row.calendarEntry), crewByKey, ownerCompanyID, exportedAt, pilotBase)
                .firstOrNull()
                ?: GoogleCalendarExportPlanner.allDayPayload(
                    row.calendarEntry,
                    GoogleCalendarExportPlanner.description(
                        row.calendarEntry,
                        crewByKey[LogbookEntryKey(row.calendarEntry.flightNo, row.calendarEntry.localDepDate, row.calendarEntry.depAirport)].orEmpty(),
                        ownerCompanyID,
                        exportedAt,
                    ),
                )
        }

    private fun row(
        entry: CalendarDutyEntry,
        pilotBase: String,
    ): ScheduleReviewRow {
        val isFlight = DutyKind(entry.dutyType) == DutyKind.Flight
        val title = if (isFlight) {
            "${entry.flightNo} ${entry.depAirport}-${entry.arrAirport ?: ""}"
        } else {
            "${entry.nonFlightCode ?: entry.dutyType} ${entry.localDepDate}"
        }
        // Day-off duties, or any entry coded DO, show All day instead of the status text.
        val subtitle = if (isAllDay(entry)) "All day" else entry.status.rawValue

        if (!isFlight) {
            // A non-flight duty with usable times is exported as timed; without them it becomes
            // allDay rather than needing review.
            validTimedBounds(entry)
                ?.let { return ScheduleReviewRow(entry.stableID, title, subtitle, ScheduleReviewState.ready, null, entry, it.start, it.end) }
            return ScheduleReviewRow(entry.stableID, title, "All day", ScheduleReviewState.allDay, null, entry, null, null)
        }
        // Flights have no all-day fallback, e.g. briefing 10:00Z with debriefing 08:00Z gives
        // Invalid UTC flight bounds, while no complete pair gives Missing.
        val bounds = validTimedBounds(entry)
            ?: return ScheduleReviewRow(
                entry.stableID,
                title,
                subtitle,
                ScheduleReviewState.needsReview,
                if (hasBounds(entry)) "Invalid UTC flight bounds" else "Missing UTC flight bounds",
                entry,
                null,
                null,
            )
        return ScheduleReviewRow(entry.stableID, title, subtitle, ScheduleReviewState.ready, null, entry, bounds.start, bounds.end)
    }

    private fun allDayPlan(entry: CalendarDutyEntry): CalendarEventPlan? {
        val startDate = dayDate(entry.localDepDate) ?: return null
        // The event lasts exactly 24 hours in UTC; an unparseable date returns null, so mapNotNull
        // drops that row.
        val endDate = startDate.plusSeconds(86_400L)
        return CalendarEventPlan(
            stableID = entry.stableID,
            title = CalendarExportPlanner.eventTitle(entry),
            location = entry.depAirport,
            notes = listOf("CaldaZoID: ${entry.stableID}", "Status: ${entry.status.rawValue}", "Source: CaldaZo schedule").joinToString("\n"),
            startDate = startDate,
            endDate = endDate,
            timeZone = ZoneOffset.UTC,
            isAllDay = true,
        )
    }

    private data class ValidTimedBoundsResult(val start: String, val end: String)

    /**
     * Checks the same two pairs as validTimedBounds, so true alongside a null from it means a
     * parse or ordering failure.
     */
    private fun hasBounds(entry: CalendarDutyEntry): Boolean =
        (entry.briefingUTC != null && entry.debriefingUTC != null) ||
            (entry.depUTC != null && entry.arrUTC != null)

    private fun validTimedBounds(entry: CalendarDutyEntry): ValidTimedBoundsResult? {
        /**
         * Briefing and debriefing are used only when both are set; if either is missing, departure
         * and arrival are used instead.
         */
        val pair = if (entry.briefingUTC != null && entry.debriefingUTC != null) {
            entry.briefingUTC to entry.debriefingUTC
        } else {
            entry.depUTC to entry.arrUTC
        }
        val start = pair.first
        val end = pair.second
        if (start == null || end == null) return null
        val startDate = calendarParseISO(start) ?: return null
        val endDate = calendarParseISO(end) ?: return null
        /**
         * Equal or reversed times are rejected, so a zero-length duty is never ready.
         */
        if (startDate >= endDate) return null
        return ValidTimedBoundsResult(start, end)
    }

    private fun isAllDay(entry: CalendarDutyEntry): Boolean =
        DutyKind(entry.dutyType) == DutyKind.DayOff || entry.nonFlightCode == "DO"

    private fun dayDate(value: String): Instant? =
        calendarParseDay(normalizedDatabaseDate(value))
}
