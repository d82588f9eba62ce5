/*
 * Compares two calendar events by normalized content and turns a Google event date into the shared
 * time type. isSameEvent trims title and location, cleans notes through body, then requires both
 * starts to be the same kind. Day starts compare only their day strings. Instant starts also need
 * both ends to be instants within one second.
 */
package com.caldazo.core

import java.time.Duration
import java.time.Instant

data class CalendarEventContent(
    var title: String?,
    var location: String?,
    var notes: String?,
    var start: CalendarEventTime,
    var end: CalendarEventTime,
) {
    fun isSameEvent(`as`: CalendarEventContent): Boolean {
        if (text(this.title) != text(`as`.title)) return false
        if (text(this.location) != text(`as`.location)) return false
        if (body(this.notes) != body(`as`.notes)) return false

        val start = this.start
        val otherStart = `as`.start
        return when {
            // Ends are not checked for day events, and a day start against an instant start falls
            // to false.
            start is CalendarEventTime.Day && otherStart is CalendarEventTime.Day ->
                start.value == otherStart.value
            start is CalendarEventTime.Instant && otherStart is CalendarEventTime.Instant -> {
                // An instant start paired with a day end makes the events differ.
                val end = this.end as? CalendarEventTime.Instant ?: return false
                val otherEnd = `as`.end as? CalendarEventTime.Instant ?: return false
                sameInstant(start.value, otherStart.value) &&
                    sameInstant(end.value, otherEnd.value)
            }
            else -> false
        }
    }

    private companion object {
        /**
         * Null and blank values compare equal.
         */
        fun text(value: String?): String = value.orEmpty().trim()

        // Normalizes line endings, drops everything from the app's footer line on and trailing blanks per line.
        fun body(value: String?): String =
            value.orEmpty()
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .split("\n")
                .takeWhile { !it.startsWith("— Created by CaldaZo") }
                .map { it.replace(Regex("[ \\t]+$"), "") }
                .joinToString("\n")
                .trim()

        // Instants less than one second apart count as the same.
        fun sameInstant(left: Instant, right: Instant): Boolean =
            Duration.between(left, right).abs() < Duration.ofSeconds(1)
    }
}

/**
 * DateTime values go through the string parser, so an unparseable value yields null.
 */
val GoogleCalendarEventDate.eventTime: CalendarEventTime?
    get() = when (this) {
        is GoogleCalendarEventDate.Date -> CalendarEventTime.Day(normalizedDatabaseDate(value))
        is GoogleCalendarEventDate.DateTime -> CalendarEventTime(dateTime = value, date = null)
    }
