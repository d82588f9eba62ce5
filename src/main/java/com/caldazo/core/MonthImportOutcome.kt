package com.caldazo.core

/**
 * Outcome of fetching + persisting one month in a multi-month import. Built through
 * [success] or [failure], so exactly one of [dutyCount] / [error] is non-null.
 */
data class MonthImportOutcome(
    internal val month: String,
    internal val dutyCount: Int?,
    internal val error: String?,
) {
    /**
     * The constructor stays public, so the one-of-two rule holds only for instances built here.
     */
    companion object {
        fun success(month: String, duties: Int) = MonthImportOutcome(month, duties, null)
        fun failure(month: String, error: String) = MonthImportOutcome(month, null, error)
    }
}
