/*
 * Represents an event time as an exact instant or a day string.
 */
package com.caldazo.core

sealed interface CalendarEventTime {
    data class Instant(val value: java.time.Instant) : CalendarEventTime
    data class Day(val value: String) : CalendarEventTime

    companion object {
        operator fun invoke(dateTime: String?, date: String?): CalendarEventTime? = when {
            // When dateTime is present but fails to parse, the result is null and date is not
            // tried.
            dateTime != null -> calendarParseISO(dateTime, true)?.let(::Instant)
            date != null -> Day(normalizedDatabaseDate(date))
            else -> null
        }

        /**
         * Keeps the first ten characters of the UTC ISO string.
         */
        internal fun utcDay(date: java.time.Instant): CalendarEventTime = Day(isoUTCString(date).take(10))
    }
}
