/*
 * Reads and writes one calendar's events through the Android calendar provider as a sync store.
 * fetchExisting must run first: it checks access and write permission, records the calendar's
 * account, loads the events in the read window and, in Google-keyed mode, loads the stable IDs
 * from extended properties. add, update and remove only stage ContentProviderOperations in a
 * shared list. finalize sends that list to the provider in one applyBatch call, or drops it when
 * an action result reports an error.
 */
package com.caldazo.app.export

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import com.caldazo.core.CalendarActionResult
import com.caldazo.core.CalendarEventPlan
import com.caldazo.core.CalendarEventStore
import com.caldazo.core.CalendarSyncExistingEvent
import com.caldazo.core.SyncMonthWindow
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Name of the extended-property row that carries a plan's stable ID; it is read and written only
 * when googleKeyed is true.
 */
private const val STABLE_ID_PROPERTY = "private:caldaZoStableID"

/**
 * Writes calendar sync plans to a calendar provider — a
 * [CalendarEventStore] built from `ContentResolver` reads/writes.
 *
 * [finalize] applies every staged operation in one `applyBatch` call.
 */
internal class ContractCalendarStore(
    private val context: Context,
    private val calendarID: Long,
    private val googleKeyed: Boolean,
) : CalendarEventStore<Long, CalendarEventPlan> {

    private val resolver: ContentResolver = context.contentResolver

    // Operations staged by add/update/remove, applied together in finalize().
    private val staged = ArrayList<ContentProviderOperation>()
    /**
     * Account name and type stay empty until fetchExisting finds the calendar row, and the
     * stable-ID inserts in add and update put them in their sync-adapter URIs, so fetchExisting
     * has to run before those calls.
     */
    private var accountName: String = ""
    private var accountType: String = ""

    // Event ids that already carry a stable-ID extended property.
    private var keyedByProperty = emptySet<Long>()

    override suspend fun fetchExisting(): List<CalendarSyncExistingEvent<Long>> =
        withContext(Dispatchers.IO) {
            // Checked before any query, so a missing permission surfaces as AccessDenied and not
            // as a provider exception.
            if (!hasCalendarAccess(context)) throw CalendarExportError.AccessDenied

            // Verify the calendar is writable at contributor level and read the account
            // name and type used by the ExtendedProperties inserts.
            val calendarRow = resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE),
                "${CalendarContract.Calendars._ID} = ? AND " +
                    "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
                arrayOf(calendarID.toString(), CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // A null account column is stored as an empty string.
                    accountName = cursor.getString(0) ?: ""
                    accountType = cursor.getString(1) ?: ""
                    true
                } else false
            } ?: false
            // Thrown when the calendar id does not exist, when its access level is below
            // contributor, or when the query returns no cursor.
            if (!calendarRow) throw CalendarExportError.CalendarUnavailable

            // Events are matched by DTSTART only, with the window start inclusive and the end
            // exclusive, so an event that starts before the window but ends inside it is not read.
            val window = SyncMonthWindow.calendarRead()
            val rows = ArrayList<ContractEventRow>()
            resolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(
                    CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                    CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                    CalendarContract.Events.ALL_DAY,
                ),
                "${CalendarContract.Events.CALENDAR_ID} = ? AND ${CalendarContract.Events.DELETED} = 0 AND " +
                    "${CalendarContract.Events.DTSTART} >= ? AND ${CalendarContract.Events.DTSTART} < ?",
                arrayOf(
                    calendarID.toString(),
                    window.start.toEpochMilli().toString(),
                    window.end.toEpochMilli().toString(),
                ),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // A null DTEND becomes a null endMs, and allDay is true only when the ALL_DAY
                    // column equals 1.
                    rows += ContractEventRow(
                        id = cursor.getLong(0),
                        title = cursor.getString(1),
                        location = cursor.getString(2),
                        description = cursor.getString(3),
                        startMs = cursor.getLong(4),
                        endMs = if (cursor.isNull(5)) null else cursor.getLong(5),
                        allDay = cursor.getInt(6) == 1,
                    )
                }
            }

            // Without Google keying no stable IDs are read, and keyedByProperty stays empty.
            val stableIDs = if (googleKeyed) googleStableIDs() else null
            keyedByProperty = stableIDs?.keys ?: emptySet()
            existingEvents(rows, stableIDs)
        }

    /** Stable IDs stored as extended properties, keyed by event id. */
    private fun googleStableIDs(): Map<Long, String> {
        // Covers every row with the stable-ID name; when one event id has several rows, the last
        // row read wins.
        val map = HashMap<Long, String>()
        resolver.query(
            CalendarContract.ExtendedProperties.CONTENT_URI,
            arrayOf(CalendarContract.ExtendedProperties.EVENT_ID, CalendarContract.ExtendedProperties.VALUE),
            "${CalendarContract.ExtendedProperties.NAME} = ?",
            arrayOf(STABLE_ID_PROPERTY),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows with a null VALUE are skipped.
                cursor.getString(1)?.let { map[cursor.getLong(0)] = it }
            }
        }
        return map
    }

    override suspend fun add(plan: CalendarEventPlan) {
        val values = values(plan).apply { put(CalendarContract.Events.CALENDAR_ID, calendarID) }
        // The index that the Events insert will have in the batch. For example, with three
        // operations already staged the insert lands at index 3, and the property insert's back
        // reference takes its event_id from result 3.
        val eventIndex = staged.size
        staged += ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
            .withValues(values)
            .build()

        if (googleKeyed) {
            // The stable-ID property is written as sync adapter, using the account read in
            // fetchExisting; its event_id comes from the Events insert staged at eventIndex.
            staged += ContentProviderOperation.newInsert(
                CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                    .build(),
            )
                .withValue(CalendarContract.ExtendedProperties.NAME, STABLE_ID_PROPERTY)
                .withValue(CalendarContract.ExtendedProperties.VALUE, plan.stableID)
                .withValueBackReference(CalendarContract.ExtendedProperties.EVENT_ID, eventIndex)
                .build()
        }
    }

    /**
     * The update leaves CALENDAR_ID unchanged, because values() does not set it.
     */
    override suspend fun update(plan: CalendarEventPlan, id: Long) {
        staged += ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id))
            .withValues(values(plan))
            .build()

        // An event matched without a stable-ID property gets one now.
        if (googleKeyed && id !in keyedByProperty) {
            // Here the event already exists, so its id is written directly and no back reference
            // is needed.
            staged += ContentProviderOperation.newInsert(
                CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                    .build(),
            )
                .withValue(CalendarContract.ExtendedProperties.NAME, STABLE_ID_PROPERTY)
                .withValue(CalendarContract.ExtendedProperties.VALUE, plan.stableID)
                .withValue(CalendarContract.ExtendedProperties.EVENT_ID, id)
                .build()
        }
    }

    /**
     * Only the event row is deleted; no extended-property delete is staged.
     */
    override suspend fun remove(id: Long) {
        staged += ContentProviderOperation
            .newDelete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id))
            .build()
    }

    /**
     * Only the first unsucceeded result is inspected, so if that result carries no error the
     * staged batch is still applied.
     */
    override suspend fun finalize(results: List<CalendarActionResult<Long>>) {
        // Never apply a partial batch: if an action failed with an error, throw before
        // touching the provider.
        results.firstOrNull { !it.succeeded }?.error?.let { err ->
            staged.clear()
            // The staged operations are cleared before throwing, so a later finalize does not
            // resend them.
            throw err
        }
        // With nothing staged, the provider is not called.
        if (staged.isEmpty()) return
        withContext(Dispatchers.IO) {
            // A copy of the list is passed to the provider.
            resolver.applyBatch(CalendarContract.AUTHORITY, ArrayList(staged))
        }
        // Cleared only after applyBatch returns, so if the batch throws, the staged operations
        // stay in the list.
        staged.clear()
    }

    /**
     * Shared by add and update; CALENDAR_ID is added only by add.
     */
    private fun values(plan: CalendarEventPlan) = ContentValues().apply {
        put(CalendarContract.Events.TITLE, plan.title)
        put(CalendarContract.Events.EVENT_LOCATION, plan.location)
        put(CalendarContract.Events.DESCRIPTION, plan.notes)
        // Start and end are stored as epoch milliseconds taken from the plan's instants.
        put(CalendarContract.Events.DTSTART, plan.startDate.toEpochMilli())
        put(CalendarContract.Events.DTEND, plan.endDate.toEpochMilli())
        put(CalendarContract.Events.ALL_DAY, if (plan.isAllDay) 1 else 0)
        // All-day events are stored in UTC; other events carry the plan's own zone.
        put(CalendarContract.Events.EVENT_TIMEZONE, if (plan.isAllDay) "UTC" else zoneID(plan.timeZone))
    }

    /**
     * ZoneOffset.UTC maps to "UTC"; every other zone goes through java.util.TimeZone, so
     * ZoneId.of("Europe/Paris") gives "Europe/Paris".
     */
    private fun zoneID(zone: ZoneId): String =
        if (zone == ZoneOffset.UTC) "UTC" else TimeZone.getTimeZone(zone).id
}
