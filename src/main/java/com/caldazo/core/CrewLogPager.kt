package com.caldazo.core

/** The parsed pager line. */
data class CrewLogPager(
    var shownStart: Int,
    var shownEnd: Int,
    var total: Int,
) {
    /**
     * For 1 - 20 of 45, 20 < 45, so another page follows.
     */
    val hasMore: Boolean get() = shownEnd < total
}
