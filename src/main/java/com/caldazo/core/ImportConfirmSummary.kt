/*
 * Builds confirm-screen counts and text from per-month import outcomes, treating an outcome as
 * successful only when its error is null. Successful months feed the duty total, the committable
 * month list and the counts line. Failed months feed the failure lines and the failed count in the
 * title. Every value is computed once at construction, and equality compares these derived values
 * rather than the outcomes.
 */
package com.caldazo.core

/** Confirm-screen summary built from the per-month import outcomes. */
class ImportConfirmSummary(outcomes: List<MonthImportOutcome>) {
    /**
     * A successful month with a null dutyCount adds nothing here, while countsLine shows it as "0
     * duties".
     */
    val totalDuties: Int = outcomes.filter { it.error == null }.mapNotNull { it.dutyCount }.sum()
    val committableMonths: List<String> = outcomes.filter { it.error == null }.map { it.month }
    val countsLine: String = outcomes.filter { it.error == null }
        .joinToString(" · ") { "${shortMonth(it.month)}: ${dutiesText(it.dutyCount ?: 0)}" }
    val failureLines: List<String> =
        outcomes.mapNotNull { o -> o.error?.let { "${shortMonth(o.month)} failed: $it" } }
    val title: String = run {
        val failed = outcomes.size - outcomes.filter { it.error == null }.size
        if (failed == 0) "Found ${dutiesText(totalDuties)}"
        else "Found ${dutiesText(totalDuties)} · $failed month${if (failed == 1) "" else "s"} failed"
    }

    /**
     * False when every month failed or there are no outcomes.
     */
    val canCommit: Boolean get() = committableMonths.isNotEmpty()

    override fun equals(other: Any?): Boolean =
        other is ImportConfirmSummary &&
            totalDuties == other.totalDuties &&
            committableMonths == other.committableMonths &&
            countsLine == other.countsLine &&
            failureLines == other.failureLines &&
            title == other.title

    override fun hashCode(): Int = listOf(totalDuties, committableMonths, countsLine, failureLines, title).hashCode()

    companion object {
        fun dutiesText(n: Int): String = "$n dut${if (n == 1) "y" else "ies"}"

        // Uses the last non-empty dash part, so "2024-03" gives "Mar"; a non-numeric or
        // out-of-range month returns the input unchanged.
        fun shortMonth(yearMonth: String): String {
            val parts = yearMonth.split("-").filter { it.isNotEmpty() }
            val m = parts.lastOrNull()?.toIntOrNull()
            val names = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
                               "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
            return if (m != null && m in 1..12) names[m - 1] else yearMonth
        }

        // "2024-03-07" becomes "7 Mar"; input without exactly three dash parts and a numeric day
        // is returned as is.
        internal fun shortDate(yearMonthDay: String): String {
            val parts = yearMonthDay.split("-").filter { it.isNotEmpty() }
            val day = parts.getOrNull(2)?.toIntOrNull()
            return if (parts.size == 3 && day != null) {
                "$day ${shortMonth(parts[0] + "-" + parts[1])}"
            } else yearMonthDay
        }
    }
}
