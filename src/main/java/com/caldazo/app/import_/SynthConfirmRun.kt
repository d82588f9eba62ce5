package com.caldazo.app.import_

import com.caldazo.core.MergedDuty
import com.caldazo.core.MonthGrabResult
import com.caldazo.core.ScheduleLogbookEntry

/// Synthetic grab for the confirm test: hands back the seeded entries of the month as
/// review rows.
internal fun synthConfirmRun(byMonth: Map<String, List<ScheduleLogbookEntry>>,
                             month: String, scraped: Int): MonthGrabResult {
    // A month missing from byMonth throws, and the message names the same fixed month whichever
    // month was asked for.
    val ids = byMonth[month] ?: throw IllegalStateException("September 2026 grid didn’t load.")
    return MonthGrabResult(ids.map { MergedDuty(it) }, null)
}
