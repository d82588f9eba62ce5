package com.caldazo.app

import com.caldazo.app.export.ExportHubModel

private suspend fun exportHomeRestoreSelection(model: ExportHubModel, settings: Settings) {
    // Reads the same key that exportHomeCreateCalendar writes.
    model.restoreStoredSelection(settings.getString("export.calendarID"))
}
