package com.caldazo.core

import java.time.Instant
import java.time.temporal.ChronoUnit

/** The calendar API's event payloads, built from [CalendarExportPlanner]'s plans. */
object GoogleCalendarExportPlanner {
    /** Timed events of the entries whose bounds are valid, in UTC. */
    fun events(
        entries: List<CalendarDutyEntry>,
        crewByKey: Map<LogbookEntryKey, List<CrewMemberRecord>>,
        ownerCompanyID: String,
        exportedAt: Instant,
        pilotBase: String,
    ): List<GoogleCalendarEventPayload> =
        CalendarExportPlanner.plans(entries, crewByKey, ownerCompanyID, exportedAt, pilotBase).map {
            GoogleCalendarEventPayload(
                it.stableID, it.title, it.location, it.notes,
                GoogleCalendarEventDate.DateTime(isoUTCString(it.startDate), "UTC"),
                GoogleCalendarEventDate.DateTime(isoUTCString(it.endDate), "UTC"),
            )
        }

    /** An all-day event on the duty's date, or null when the date doesn't parse. */
    fun allDayPayload(entry: CalendarDutyEntry, description: String): GoogleCalendarEventPayload? {
        val day = calendarParseDay(normalizedDatabaseDate(entry.localDepDate)) ?: return null
        return GoogleCalendarEventPayload(
            entry.stableID,
            CalendarExportPlanner.eventTitle(entry),
            entry.depAirport,
            description,
            GoogleCalendarEventDate.Date(isoUTCString(day).take(10)),
            GoogleCalendarEventDate.Date(isoUTCString(day.plus(1, ChronoUnit.DAYS)).take(10)),
        )
    }

    fun description(
        entry: CalendarDutyEntry,
        crew: List<CrewMemberRecord>,
        ownerCompanyID: String,
        exportedAt: Instant,
    ): String = CalendarExportPlanner.description(entry, crew, ownerCompanyID, exportedAt)
}
