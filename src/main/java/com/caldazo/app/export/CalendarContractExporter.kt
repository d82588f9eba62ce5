/*
 * Reads and writes Android CalendarProvider calendars: it lists the calendars the user may add
 * events to, inserts a local calendar, and builds a sync target for a chosen calendar ID. Listing
 * and creating throw AccessDenied unless both calendar permissions are granted, and all provider
 * queries run on Dispatchers.IO. Top-level helpers convert Google event payloads into
 * CalendarEventPlan values. They also map provider event rows into existing-event records carrying
 * stable IDs, so a sync can match stored events against planned ones.
 */
package com.caldazo.app.export

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import com.caldazo.core.CalendarEventPlan
import com.caldazo.core.CalendarOption
import com.caldazo.core.CalendarSyncTarget
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.Manifest
import android.content.pm.PackageManager
import com.caldazo.core.CalendarEventContent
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

/**
 * Android CalendarProvider access: lists and creates calendars and builds sync targets for them.
 */
class CalendarContractExporter(context: Context) {
    private val context = context.applicationContext
    private val resolver = this.context.contentResolver

    /**
     * Only calendars at contributor access level or higher pass the filter, so read-only calendars
     * never appear.
     */
    suspend fun writableCalendars(): List<CalendarOption> = withContext(Dispatchers.IO) {
        if (!hasCalendarAccess(context)) throw CalendarExportError.AccessDenied
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
        )
        val result = mutableListOf<CalendarOption>()
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Calendars of the local account type show the fixed local label instead of their
                // account name.
                val local = cursor.getString(3) == CalendarContract.ACCOUNT_TYPE_LOCAL
                result.add(
                    CalendarOption(
                        id = cursor.getLong(0).toString(),
                        title = cursor.getString(1).orEmpty(),
                        detail = if (local) LOCAL_ACCOUNT_LABEL else cursor.getString(2).orEmpty(),
                    )
                )
            }
        }
        // Sorting is case-insensitive, by detail first and then by title, so calendars group by
        // account: "Work" under "a@x" comes before "Home" under "b@y".
        result.sortedWith(compareBy({ it.detail.lowercase() }, { it.title.lowercase() }))
    }

    suspend fun createCalendar(named: String): CalendarOption = withContext(Dispatchers.IO) {
        if (!hasCalendarAccess(context)) throw CalendarExportError.AccessDenied
        // Inserting a calendar requires the sync-adapter flag, with the account name and type
        // repeated as query parameters that match the inserted values.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, named)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, named)
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF2E6FC7.toInt())
            // Owner access keeps the new calendar above the contributor filter, so
            // writableCalendars lists it.
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT_NAME)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        }
        // A null URI from insert is treated as an unavailable calendar.
        val inserted = resolver.insert(uri, values) ?: throw CalendarExportError.CalendarUnavailable
        CalendarOption(ContentUris.parseId(inserted).toString(), named, LOCAL_ACCOUNT_LABEL)
    }

    /**
     * The account type is read once here, and the resulting flag is fixed for the life of the
     * returned target.
     */
    suspend fun syncTarget(calendarID: Long): CalendarSyncTarget<Long, CalendarEventPlan> {
        val googleCalendar = isGoogleCalendar(calendarID)
        return ContractSyncTarget(context, calendarID, googleCalendar)
    }

    /**
     * Yields false when the query returns null or the cursor is empty, for example when the
     * calendar ID no longer exists.
     */
    private suspend fun isGoogleCalendar(calendarID: Long): Boolean = withContext(Dispatchers.IO) {
        val uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarID)
        val projection = arrayOf(CalendarContract.Calendars.ACCOUNT_TYPE)
        resolver.query(uri, projection, null, null, null)?.use { cursor ->
            cursor.moveToFirst() && cursor.getString(0) == GOOGLE_ACCOUNT_TYPE
        } ?: false
    }

    companion object {
        const val GOOGLE_ACCOUNT_TYPE = "com.google"
        const val LOCAL_ACCOUNT_NAME = "CaldaZo"
        const val LOCAL_ACCOUNT_LABEL = "On this phone"
    }
}

const val GOOGLE_STABLE_ID_KEY = "caldaZoStableID"

private const val GOOGLE_STABLE_ID_PROPERTY = "private:$GOOGLE_STABLE_ID_KEY"

/**
 * True only when every entry in calendarPermissions is granted, so read access without write
 * access still counts as denied.
 */
fun hasCalendarAccess(context: Context): Boolean = calendarPermissions.all {
    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
}

/**
 * The event counts as all-day when its start carries a date rather than a dateTime. All-day plans
 * use UTC as their zone, while timed plans use the start's time zone, or UTC when none is set.
 */
fun GoogleCalendarEventPayload.asContractPlan(): CalendarEventPlan {
    val body = GoogleCalendarEventRequestBody(this)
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
 * The stable ID comes from googleKeys when that map is given and holds the row's ID. Otherwise it
 * is derived from the row description. A null end time falls back to the start, which gives a
 * zero-length event.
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
 * All-day times are read as UTC and reduced to an ISO day string, so a value stored at UTC
 * midnight maps to its own day rather than to the previous one in a western zone.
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
