/*
 * Keeps the cause's message and chain while carrying the needs-review count.
 */
package com.caldazo.core

class CalendarSyncRunError(
    val underlying: Throwable,
    val needsReview: Int,
) : Exception(underlying.message, underlying)
