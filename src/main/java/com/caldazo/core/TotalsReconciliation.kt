/*
 * Sums the scheduled flight minutes of loggable entries and packages them with the month's block
 * minutes and a fixed tolerance.
 */
package com.caldazo.core

object TotalsReconciliation {
    fun reconcile(
        entries: List<ScheduleLogbookEntry>,
        monthlyBlockHours: String?,
    ): MonthlyReconciliation {
        val loggable = entries
            .filter { isFlightLoggable(it.dutyType, it.myQualifier, it.myPosition) }
        // Entries without scheduled minutes add nothing, so an empty list gives 0.
        val scheduled = loggable.mapNotNull { it.scheduledFlightMin }.sum()
        // A null monthlyBlockHours stays null here instead of becoming 0.
        val blockMinutes = monthlyBlockHours?.let { ScheduleTime.minutes(it) }
        return MonthlyReconciliation(
            scheduled,
            blockMinutes,
            toleranceMin
        )
    }

    /** Tolerance in minutes for comparing the totals. */
    const val toleranceMin = 2
}
