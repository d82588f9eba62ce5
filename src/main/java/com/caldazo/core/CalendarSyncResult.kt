package com.caldazo.core

/** Counts from one calendar sync run; provider identifiers do not enter it. */
data class CalendarSyncResult(
    var created: Int,
    var updated: Int,
    var removed: Int,
    var needsReview: Int = 0,
    var unchanged: Int = 0,
)
