/*
 * Defines the failures the CalendarProvider exporter throws. Each is a singleton object that
 * carries a fixed, user-facing message explaining what went wrong and what to do next.
 */
package com.caldazo.app.export

/** Errors raised while exporting to CalendarProvider. */
sealed class CalendarExportError(message: String) : Exception(message) {
    data object AccessDenied : CalendarExportError(
        "Calendar access is required to export duties. Turn it on in Settings → Apps → EagleCrew → Permissions → Calendar."
    )
    data object CalendarUnavailable : CalendarExportError("The selected calendar is no longer available or writable.")
    data object NoExportableEvents : CalendarExportError(
        "Nothing to export in the months covered. Import the schedule first, or go back on Plan to reach an earlier month."
    )
}
