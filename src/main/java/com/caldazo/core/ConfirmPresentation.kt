package com.caldazo.core

/** ConfirmDuty presentation facts: the counts line, the per-month failure lines and the
 *  counts and details of the confirm result. */
data class ConfirmPresentation(
    val title: String,
    val countsLine: String,
    // already-composed per-month failure lines
    val failures: List<String>,
    // ready-to-confirm result
    val newCount: Int,
    val matchedCount: Int,
    val changedCount: Int,
    val removedCount: Int,
    // raw removal details
    val removals: List<String>,
    val warnings: List<String>,
    val note: String,
    val changes: List<DutyChange>,
    val failedMonths: List<String>,
) {
    /** The counts line as a yes/no question, or "" when there is nothing to ask. */
    val question: String
        get() = if (countsLine.isEmpty()) ""
        else "$countsLine — ok?"

    /** Counts line followed by the failure lines, one per line. */
    val statusText: String
        get() = (listOf(countsLine) + failures).joinToString("\n")
}
