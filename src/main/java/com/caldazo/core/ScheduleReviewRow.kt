/*
 * Holds one entry's review result: display text, state, optional reason, the source entry and
 * chosen UTC bounds.
 */
package com.caldazo.core

data class ScheduleReviewRow(
    val id: String,
    internal var title: String,
    internal var subtitle: String,
    var state: ScheduleReviewState,
    internal var reason: String?,
    internal var calendarEntry: CalendarDutyEntry,
    internal var startUTC: String?,
    internal var endUTC: String?,
)
