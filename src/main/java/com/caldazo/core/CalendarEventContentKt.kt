@file:JvmName("CalendarEventContentKt")

package com.caldazo.core

/**
 * A Date always yields a Day, while a DateTime yields null when it fails to parse.
 */
val GoogleCalendarEventDate.eventTime: CalendarEventTime?
    get() = when (this) {
        is GoogleCalendarEventDate.Date -> CalendarEventTime.Day(normalizedDatabaseDate(value))
        is GoogleCalendarEventDate.DateTime -> CalendarEventTime(dateTime = value, date = null)
    }
