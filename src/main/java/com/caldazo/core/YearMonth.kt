package com.caldazo.core

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** `(year, month)` with `month` 1...12. `data class` because it's a value
 *  type compared by `(year, month)`. */
data class YearMonth(var year: Int, var month: Int) : Comparable<YearMonth> {

    /** `YYYY-MM`. */
    val string: String
        get() = String.format(Locale.ROOT, "%04d-%02d", year, month)

    /** Step forward/backward `n` months. */
    fun adding(n: Int): YearMonth {
        val cur = year * 12 + (month - 1) + n
        // For example, 2000-11 plus 3 is 24013 months, giving year 2001, month 2.
        return YearMonth(cur / 12, cur % 12 + 1)
    }

    /** Number of months from this month to `other`. */
    fun monthsUntil(other: YearMonth): Int =
        other.year * 12 + other.month - (year * 12 + month)

    /** Orders by year, then month. */
    override fun compareTo(other: YearMonth): Int =
        compareValuesBy(this, other, YearMonth::year, YearMonth::month)

    /** Days in this month. */
    val dayCount: Int
        get() = when (month) {
            // Gregorian rule: 1900 has 28 days, 2000 has 29.
            2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }

    companion object {
        /** Parses `YYYY-MM`. */
        operator fun invoke(s: String): YearMonth? {
            // Dropping empty pieces lets "2000--05" parse and strips a leading minus from years.
            val parts = s.split("-").filter { it.isNotEmpty() }
            if (parts.size != 2) return null
            val y = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            // Month range is not checked here; startMonth checks it.
            return YearMonth(y, m)
        }

        fun current(now: Instant = Instant.now(), zone: ZoneId = systemZone()): YearMonth {
            // The month is read in the given zone, so near a month boundary it can differ from
            // UTC.
            val local = now.atZone(zone)
            return YearMonth(local.year, local.monthValue)
        }

    }
}
