package com.caldazo.core

/**
 * Reconciles the sum of parsed flight durations against the month's reference block time,
 * allowing a difference of up to [toleranceMin] minutes.
 */
data class MonthlyReconciliation(
    val summedFlightMin: Int,
    val evaBlockMin: Int?,
    val toleranceMin: Int,
) {
    val status: ReconcileStatus
        get() {
            val reference = evaBlockMin ?: return ReconcileStatus.noReference
            // The tolerance is inclusive: 60 summed against 55 with toleranceMin 5 differs by
            // exactly 5 and still matches.
            val differs = kotlin.math.abs(summedFlightMin - reference) > toleranceMin
            return if (differs) ReconcileStatus.mismatch else ReconcileStatus.match
        }

    /**
     * False when there is no reference.
     */
    val isMismatch: Boolean get() = status == ReconcileStatus.mismatch

    /** The absolute difference, in minutes, when both sides are present — otherwise null. */
    val deltaMin: Int?
        get() = evaBlockMin?.let { kotlin.math.abs(summedFlightMin - it) }
}
