package com.caldazo.core

import java.time.LocalDate
import java.util.Locale

/**
 * Pure logbook statistics over [LogbookEntryRecord] lists, using
 * [isFlightLoggable] to decide which entries count.
 */
object LogbookStats {

    // ──────────────────────────────────────────────────────────────────────────
    // MARK: - FTL limits (minutes)
    // ──────────────────────────────────────────────────────────────────────────
    object FTLLimit {
        /** 100 hours in minutes. */
        const val per28DaysMin: Int = 100 * 60
        /** 1000 hours in minutes. */
        const val per12MonthsMin: Int = 1000 * 60
        /** 900 hours in minutes. */
        const val perCalendarYearMin: Int = 900 * 60
    }

    data class FTLStatus(var usedMin: Int, var limitMin: Int) {
        /**
         * Zero when no limit is set; above 1.0 once usage exceeds the limit.
         */
        val fraction: Double get() = if (limitMin > 0) usedMin.toDouble() / limitMin else 0.0
    }

    /** Whether [e] counts as a loggable flight for its duty type, qualifier and position. */
    private fun isLoggableFlight(e: LogbookEntryRecord): Boolean =
        isFlightLoggable(e.dutyType, e.myQualifier, e.myPosition)

    /** Loggable minutes for [e], or null if it is not loggable. */
    fun loggableMinutes(e: LogbookEntryRecord): Int? {
        if (!isLoggableFlight(e)) return null
        // Actual time wins over manual; a loggable entry with neither yields null and is skipped
        // by the totals.
        return e.actualFlightMin ?: e.manualFlightMin
    }

    // ──────────────────────────────────────────────────────────────────────────
    // MARK: - Block-time / FTL windows
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Rolling/calendar block-time totals (minutes) from the loggable [entries]:
     * inclusive 28 days, 90 days, 12 months and the calendar year of [today],
     * compared on the `localDepDate` strings. No future entries count.
     */
    fun blockWindows(entries: List<LogbookEntryRecord>, today: String): BlockWindows {
        val windows = BlockWindows(0, 0, 0, 0)
        // An unparseable [today] yields all-zero windows.
        val todayDate = parse(today) ?: return windows
        // Subtracting 27 keeps today in the 28 days: 2024-03-28 gives cutoff 2024-03-01.
        val cutoff28 = ymd(todayDate.minusDays(27))
        val cutoff90 = ymd(todayDate.minusDays(89))
        // Inclusive 12 months: today 2024-03-15 gives cutoff 2023-03-16.
        val cutoff12 = ymd(todayDate.minusMonths(12).plusDays(1))
        // All window checks compare yyyy-MM-dd strings, which order correctly only when
        // zero-padded; this cutoff is taken from the raw [today] text.
        val cutoffYear = today.take(4) + "-01-01"

        for (e in entries) {
            val m = loggableMinutes(e) ?: continue
            val date = e.localDepDate
            if (date > today) continue
            if (date >= cutoff28) windows.last28DaysMin += m
            if (date >= cutoff90) windows.last90DaysMin += m
            if (date >= cutoff12) windows.last12MonthsMin += m
            if (date >= cutoffYear) windows.calendarYearMin += m
        }
        return windows
    }

    data class BlockWindows(
        var last28DaysMin: Int,
        var last90DaysMin: Int,
        var last12MonthsMin: Int,
        var calendarYearMin: Int,
    )

    // ──────────────────────────────────────────────────────────────────────────
    // MARK: - Recency (trailing 90 days)
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Trailing-90-day take-offs / landings / night-landings from the loggable
     * [entries].
     *
     * Counts fall back to the day+night sum when explicit takeoffs/landings
     * are absent.
     *
     * [LandingRecency.isComplete] is `false` if any window flight has landings
     * but no night-landing count.
     */
    fun landingRecency(entries: List<LogbookEntryRecord>, today: String): LandingRecency {
        val recency = LandingRecency(0, 0, 0, true)
        val todayDate = parse(today) ?: return recency
        val cutoff = ymd(todayDate.minusDays(89))

        for (e in entries) {
            if (!isLoggableFlight(e)) continue
            val date = e.localDepDate
            if (date < cutoff || date > today) continue

            // Explicit takeoffs win over the day+night sum; with neither, the flight adds 0.
            val to = e.takeoffs ?: formCount(e.toDay, e.toNight) ?: 0
            val ldg = e.landings ?: formCount(e.ldgDay, e.ldgNight) ?: 0
            recency.takeoffs += to
            recency.landings += ldg
            val night = e.ldgNight
            // Zero landings with no night count leaves the result complete.
            if (night != null) {
                recency.nightLandings += night
            } else if (ldg > 0) {
                recency.isComplete = false
            }
        }
        return recency
    }

    data class LandingRecency(
        var takeoffs: Int,
        var landings: Int,
        var nightLandings: Int,
        var isComplete: Boolean,
    )

    /** day+night form sum, or null when both are null (field untouched). */
    private fun formCount(day: Int?, night: Int?): Int? =
        if (day == null && night == null) null else (day ?: 0) + (night ?: 0)

    // ──────────────────────────────────────────────────────────────────────────
    // MARK: - Date helpers (yyyy-MM-dd)
    // ──────────────────────────────────────────────────────────────────────────

    /** Parses yyyy-MM-dd; month and day overflow roll forward, null when unparseable. */
    private fun parse(ymd: String): LocalDate? {
        /**
         * Splitting on "-" drops empty pieces, so a leading minus sign is lost; non-numeric pieces
         * are dropped before the three-part check.
         */
        val parts = ymd.split("-").filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }
        if (parts.size != 3) return null
        return runCatching {
            // Month and day overflow roll forward instead of failing: "2024-02-30" becomes
            // 2024-03-01 and month 13 becomes January of the next year.
            LocalDate.of(parts[0], 1, 1)
                .plusMonths((parts[1] - 1).toLong())
                .plusDays((parts[2] - 1).toLong())
        }.getOrNull()
    }

    /**
     * Locale.ROOT keeps ASCII digits so the output compares correctly against stored date strings.
     */
    private fun ymd(date: LocalDate): String =
        "%04d-%02d-%02d".format(Locale.ROOT, date.year, date.monthValue, date.dayOfMonth)
}
