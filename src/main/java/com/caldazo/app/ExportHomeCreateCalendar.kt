package com.caldazo.app

import com.caldazo.app.export.ExportHubModel

internal suspend fun exportHomeCreateCalendar(model: ExportHubModel, settings: Settings) {
    // A null ID from createCalendar leaves the stored calendar ID unchanged.
    model.createCalendar()?.let { settings.putString("export.calendarID", it) }
}
