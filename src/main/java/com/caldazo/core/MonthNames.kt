package com.caldazo.core

/**
 * Month-name ↔ number mapping, full English names. Parsing accepts full English month
 * names (case-insensitive); [abbrev] gives the abbreviated three-letter form for display.
 */
object MonthNames {
    val full = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )

    /** Returns the 1-12 month number for a full English month name, or null if unrecognized. */
    fun number(name: String): Int? {
        // Exact full-name match only: abbreviations such as "Jan" return null.
        val idx = full.indexOfFirst { it.equals(name, ignoreCase = true) }
        // indexOfFirst gives -1 when absent; otherwise the zero-based index shifts to 1-12, e.g.
        // "march" → 2 → 3.
        return if (idx < 0) null else idx + 1
    }

    /** Full English month name for a 1-12 number. */
    fun name(month: Int): String? = if (month in 1..12) full[month - 1] else null

    /**
     * Abbreviated three-letter uppercase form ("JAN", "OCT"). Returns null for an
     * out-of-range [month] (1..12 only), like [name].
     */
    fun abbrev(month: Int): String? = name(month)?.take(3)?.uppercase()
}
