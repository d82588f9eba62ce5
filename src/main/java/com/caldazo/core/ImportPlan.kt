package com.caldazo.core

/** Upper bound on the number of months one import covers. */
const val maxImportMonths = 12

/**
 * The [count] consecutive months starting at [from], with [count] clamped to
 * 1..[maxImportMonths]. An unparsable or out-of-range month yields just [from].
 */
fun importMonthSequence(from: String, count: Int): List<String> {
    val ym = YearMonth(from) ?: return listOf(from)
    // YearMonth can hold a month outside 1..12, so that is checked here.
    if (ym.month !in 1..12) return listOf(from)
    // Zero or negative counts still give one month; 30 gives 12.
    val months = count.coerceIn(1, maxImportMonths)
    return (0 until months).map { ym.adding(it).string }
}

/**
 * Number of months from [from] through [to] inclusive, clamped to
 * 1..[maxImportMonths]; 1 when either month is invalid.
 */
fun importRangeMonthCount(from: String, to: String): Int {
    val a = YearMonth(from)
    val b = YearMonth(to)
    if (a == null || a.month !in 1..12 || b == null || b.month !in 1..12) return 1
    // A [to] before [from] makes the span negative, which clamps to 1.
    return (a.monthsUntil(b) + 1).coerceIn(1, maxImportMonths)
}

/** True only when there is at least one outcome and none of them has an error. */
fun allOutcomesClean(outcomes: List<MonthImportOutcome>): Boolean {
    if (outcomes.isEmpty()) return false
    return outcomes.all { it.error == null }
}
