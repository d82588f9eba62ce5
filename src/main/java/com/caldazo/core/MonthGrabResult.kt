package com.caldazo.core

/**
 * Result of one Grab: the parsed duties for the visible month, plus monthly totals when
 * available.
 */
data class MonthGrabResult(
    val duties: List<MergedDuty>,
    val totals: MonthlyTotals?,
    /** The month's own calendar entries. */
    val icsEntries: List<ScheduleLogbookEntry> = emptyList(),
    /** Keys of calendar entries flagged as suspect. */
    val icsSuspectKeys: Set<LogbookEntryKey> = emptySet(),
)
