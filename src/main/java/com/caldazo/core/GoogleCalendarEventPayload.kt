/*
 * Carries an event's text and start and end dates as a CalendarSyncPlan whose content is derived
 * from them.
 */
package com.caldazo.core

data class GoogleCalendarEventPayload(
    override var stableID: String,
    var summary: String,
    var location: String,
    var description: String,
    internal var start: GoogleCalendarEventDate,
    internal var end: GoogleCalendarEventDate
) : CalendarSyncPlan {
    override val content: CalendarEventContent?
        get() {
            // A missing start or end time yields null content, never a partial event.
            val startTime = start.eventTime ?: return null
            val endTime = end.eventTime ?: return null
            return CalendarEventContent(summary, location, description, startTime, endTime)
        }
}
