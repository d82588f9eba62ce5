package com.caldazo.app.import_

import com.caldazo.app.ImportHost
import com.caldazo.core.ImportStep
import kotlin.Pair
import kotlinx.coroutines.delay

/// Put the screen in a mid-run state (row states, grab status line, a progress fill)
/// without opening a webview. Each fake month is opened and then walks its fake flights
/// to drive the fill; the third month stays in "opening" for ten minutes.
internal suspend fun seedSyntheticRunning(model: PortalImportModel, fakeMonths: List<Pair<String, Int>>) {
    val totalMonths = fakeMonths.size
    for ((i, pair) in fakeMonths.withIndex()) {
        val (month, flights) = pair
        val title = model.monthTitle(month)
        model.setStep(month, ImportStep.State.reading)
        model.status = "Opening $title…"
        delay(if (i == 2) 10 * 60_000L else 2_000L)
        // With zero flights this loop is skipped, so the fill doesn't move for that month.
        for (f in 0 until flights) {
            model.status = "$title: BR${100 + f} · flight ${f + 1} of $flights…"
            // The fill counts finished months plus this month's share of flights. For example,
            // month index 1 of 4 at flight 2 of 4 gives (1 + 0.5) / 4 = 0.375.
            model.grabProgress = (i + (f + 1).toDouble() / flights) / totalMonths
            delay(2_000L)
        }
        model.setStep(month, ImportStep.State.done)
    }
    model.status = "Synthetic running seed done."
    model.syncRunning = false
    model.phase = PortalImportModel.Phase.done
    model.finishedNote = ImportHost.Note("Import finished · sample run", true)
}
