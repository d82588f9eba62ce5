package com.caldazo.app

import com.caldazo.app.export.ExportHubModel

internal suspend fun exportHomeRestoreSelection(model: ExportHubModel, settings: Settings) {
    // Reads the same key that exportHomeCreateCalendar writes.
    model.restoreStoredSelection(settings.getString("export.calendarID"))
}
