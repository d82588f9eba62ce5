@file:JvmName("CalendarContractExporterKt")

package com.caldazo.app.export

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.caldazo.core.CalendarEventContent
import com.caldazo.core.CalendarEventPlan
import com.caldazo.core.CalendarEventTime
import com.caldazo.core.CalendarExportPlanner
import com.caldazo.core.CalendarSyncExistingEvent
import com.caldazo.core.GoogleCalendarEventDateResource
import com.caldazo.core.GoogleCalendarEventPayload
import com.caldazo.core.GoogleCalendarEventRequestBody
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

const val GOOGLE_STABLE_ID_KEY = "caldaZoStableID"

private const val GOOGLE_STABLE_ID_PROPERTY = "private:$GOOGLE_STABLE_ID_KEY"

/**
 * Export needs both read and write, so a grant of only one still counts as no access.
 */
fun hasCalendarAccess(context: Context): Boolean = calendarPermissions.all {
    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
}

fun GoogleCalendarEventPayload.asContractPlan(): CalendarEventPlan {
    val body = GoogleCalendarEventRequestBody(this)
    // An event is all-day when its start carries a date rather than a date-time. All-day events
    // use UTC, and timed events use the start's zone, or UTC when it has none.
    val allDay = body.start.date != null
    return CalendarEventPlan(
        stableID,
        summary,
        location,
        description,
        body.start.resourceInstant(),
        body.end.resourceInstant(),
        if (allDay) ZoneOffset.UTC else ZoneId.of(body.start.timeZone ?: "UTC"),
        allDay,
    )
}

/**
 * A date-only value becomes midnight UTC of that day. Otherwise dateTime must be present, or
 * checkNotNull throws IllegalStateException.
 */
private fun GoogleCalendarEventDateResource.resourceInstant(): Instant = date?.let {
    LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant()
} ?: Instant.parse(checkNotNull(dateTime))

/**
 * A stored key for the row wins. Rows without one, or all rows when the map is null, fall back to
 * the ID parsed from the description. A missing end time reuses the start, giving a zero-length
 * event.
 */
fun existingEvents(
    rows: List<ContractEventRow>,
    googleKeys: Map<Long, String>?
): List<CalendarSyncExistingEvent<Long>> = rows.map { row ->
    CalendarSyncExistingEvent(
        providerID = row.id,
        stableID = googleKeys?.get(row.id) ?: CalendarExportPlanner.stableID(row.description),
        content = CalendarEventContent(
            title = row.title,
            location = row.location,
            notes = row.description,
            start = timeOf(row.startMs, row.allDay),
            end = timeOf(row.endMs ?: row.startMs, row.allDay),
        ),
    )
}

/**
 * All-day rows keep only their UTC calendar day, so 86_400_000 ms becomes "1970-01-02".
 */
private fun timeOf(ms: Long, allDay: Boolean): CalendarEventTime = if (allDay) {
    CalendarEventTime.Day(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toLocalDate().toString())
} else {
    CalendarEventTime.Instant(Instant.ofEpochMilli(ms))
}

val calendarPermissions = arrayOf(
    Manifest.permission.READ_CALENDAR,
    Manifest.permission.WRITE_CALENDAR,
)
