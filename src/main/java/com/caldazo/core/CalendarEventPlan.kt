/*
 * Holds one planned event to write and presents it as CalendarEventContent so it can be compared
 * with existing events.
 */
package com.caldazo.core

import java.time.Instant
import java.time.ZoneId

data class CalendarEventPlan(
    override var stableID: String,
    var title: String,
    var location: String,
    var notes: String,
    var startDate: Instant,
    var endDate: Instant,
    var timeZone: ZoneId,
    var isAllDay: Boolean,
) : CalendarSyncPlan {
    /**
     * All-day plans become UTC day strings, so timeZone plays no part in the comparison.
     */
    override val content: CalendarEventContent
        get() = CalendarEventContent(
            title = title,
            location = location,
            notes = notes,
            start = if (isAllDay) CalendarEventTime.utcDay(startDate) else CalendarEventTime.Instant(startDate),
            end = if (isAllDay) CalendarEventTime.utcDay(endDate) else CalendarEventTime.Instant(endDate),
        )
}
