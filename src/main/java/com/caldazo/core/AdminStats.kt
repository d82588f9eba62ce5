package com.caldazo.core

object AdminStats {

    /// Earliest → latest entry month as a short human-readable span.
    /// null when `dates` holds no usable "yyyy-MM" prefix. When the
    /// span fits inside one calendar month the formatter collapses
    /// to a single "Month Year" form; within one year the year is
    /// printed only once.
    fun monthRange(dates: List<String>): String? {
        // Entries shorter than seven characters are dropped. Plain string min/max orders
        // year-first, zero-padded keys chronologically.
        val monthKeys = dates.map { it.take(7) }.filter { it.length == 7 }
        val earliest = monthKeys.minOrNull() ?: return null
        val latest = monthKeys.maxOrNull() ?: return null
        val months = listOf(
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
        )
        // A bad month in the earliest or latest key nulls the whole range, not just that entry.
        val (e1Month, e1Year) = monthRangeParts(months, earliest) ?: return null
        val (e2Month, e2Year) = monthRangeParts(months, latest) ?: return null
        return when {
            earliest == latest -> "$e1Month $e1Year"
            // Months 03 and 07 of one year give "Mar – Jul" followed by that year.
            e1Year == e2Year -> "$e1Month – $e2Month $e2Year"
            else -> "$e1Month $e1Year – $e2Month $e2Year"
        }
    }

    private fun monthRangeParts(
        months: List<String>,
        monthKey: String,
    ): Pair<String, String>? {
        val mm = monthKey.takeLast(2).toIntOrNull() ?: return null
        if (mm !in 1..12) return null
        // The year is the first four characters and is not checked.
        return months[mm - 1] to monthKey.take(4)
    }
}
