package com.caldazo.core

/**
 * Google Calendar's event date/time: a timed event carries a date-time value plus a time zone,
 * and an all-day event carries a calendar date.
 */
sealed interface GoogleCalendarEventDate {
    /** A timed occurrence: a date-time value paired with its time zone. */
    data class DateTime(val value: String, val timeZone: String) : GoogleCalendarEventDate
    /** An all-day occurrence, carried as a calendar date. */
    data class Date(val value: String) : GoogleCalendarEventDate
}
