package com.caldazo.core

import java.time.Instant
import java.time.ZoneOffset

/**
 * A filter on which months a sync fetch pulls in, or `all` (no filtering)
 * when unconstrained. Inclusive ranges only.
 */
data class SyncMonthWindow(
    internal val months: Set<String>?,
    internal var readSpan: ClosedRange<String>? = null,
) {
    companion object {
        /** No restriction (default). */
        val all = SyncMonthWindow(null)

        /**
         * The bounded read window: two 365-day years either side of `now`.
         */
        fun calendarRead(now: Instant = Instant.now()): CalendarReadResult {
            // 63,072,000 seconds each way; leap days are ignored, so the bound can fall a day
            // short of two calendar years.
            val back24Months = 2L * 365 * 24 * 60 * 60      // 2*365*86400
            val start = now.minusSeconds(back24Months)
            val end = now.plusSeconds(back24Months)
            return CalendarReadResult(start, end)
        }

        /**
         * Parses a `YYYY-MM` token to a `YearMonth`. Nil or an unparseable string
         * falls back to the current month. A past start month IS honored; a
         * future one is clamped to the current month.
         * `today` is injectable for tests; callers pass `Instant.now()`.
         */
        fun startMonth(raw: String?, today: Instant = Instant.now()): YearMonth {
            val current = YearMonth.current(today)
            // Unparseable input gives null and falls back to the current month; out-of-range parts
            // such as month 13 are rejected below.
            val start = raw?.let { YearMonth(it) }
            // month must be 1..12 and year 1..9999
            return if (start != null && start.month in 1..12 && start.year in 1..9999) {
                // A past start is kept as is; a future one becomes the current month.
                minOf(start, current)
            } else {
                current
            }
        }

        /**
         * onward window (which CSV month rows to read + upsert). Starts at the
         * configured start month (NOT pinned to the current month) and runs 25
         * months past the current month.
         */
        fun onward(from: String?, today: Instant = Instant.now()): SyncMonthWindow {
            val current = YearMonth.current(today)
            // The end is inclusive, so starting at the current month this yields 26 months.
            val end = current.adding(25)
            val months = mutableSetOf<String>()
            var m = startMonth(from, today)
            while (m <= end) {
                months.add(m.string)
                m = m.adding(1)
            }
            return SyncMonthWindow(months, null)
        }

        /** An explicit set of `YYYY-MM` months (the current month plus the next `extra`). */
        fun upcoming(extra: Int, today: Instant = Instant.now()): SyncMonthWindow {
            val current = YearMonth.current(today)
            // A negative extra yields only the current month; extra 2 gives three months.
            val months = (0..maxOf(0, extra)).map { current.adding(it).string }.toSet()
            return SyncMonthWindow(months, null)
        }
    }

    /** Whether `stableID` (schedule shape `pid|date|callTime`) is within scope. */
    fun contains(stableID: String): Boolean {
        if (months == null && readSpan == null) {
            return true
        } // unconstrained
        val parts = stableID.split("|")
        // A constrained window rejects IDs with no date field.
        if (parts.size < 2) {
            return false
        }
        // String comparison with the span orders correctly only when this is zero-padded
        // yyyy-MM-dd, like the span bounds.
        val day: String = normalizedDatabaseDate(parts[1])
        val span = readSpan
        // Lexicographic membership check on the DB-date string:
        // day >= span.start && day <= span.endInclusive.
        if (span != null && !(day >= span.start && day <= span.endInclusive)) {
            return false
        }
        // With only a span set, passing the span is enough.
        val m = months ?: return true
        return m.contains(day.take(7))
    }

    /**
     * Intersects this scope with the read-feasible window. The retained span
     * is the UTC calendar day one day inside the floor/ceiling.
     */
    fun limitedToCalendarRead(now: Instant = Instant.now()): SyncMonthWindow {
        // One day after the floor = day(floor + 86400); one day before the
        // ceiling = day(ceil - 86400).
        fun day(instant: Instant): String =
            instant.atOffset(ZoneOffset.UTC).toLocalDate().toString()

        val range = calendarRead(now)
        val lo: String = day(range.start.plusSeconds(86400L))
        val hi: String = day(range.end.minusSeconds(86400L))
        // copy keeps months, so both filters apply afterwards.
        return copy(readSpan = lo..hi)
    }
}
