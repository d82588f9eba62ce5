/*
 * Lists the export targets, each with a display title.
 */
package com.caldazo.core

enum class CalendarExportDestination(val title: String) {
    appleCalendar("Apple Calendar"),
    googleCalendar("Google Calendar"),
}
