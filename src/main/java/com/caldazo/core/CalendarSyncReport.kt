/*
 * Tallies successes per kind and all failures from the result list on each access, while unchanged
 * is passed in rather than counted.
 */
package com.caldazo.core

data class CalendarSyncReport<ProviderID>(
    val results: List<CalendarActionResult<ProviderID>>,
    val unchanged: Int = 0,
) {
    val created: Int get() = results.count { it.succeeded && it.kind == CalendarActionKind.add }
    val updated: Int get() = results.count { it.succeeded && it.kind == CalendarActionKind.update }
    val removed: Int get() = results.count { it.succeeded && it.kind == CalendarActionKind.remove }
    val failed: Int get() = results.count { !it.succeeded }
    /**
     * The first failed result in list order supplies the error.
     */
    val firstFailure: Throwable? get() = results.firstOrNull { !it.succeeded }?.error
}
