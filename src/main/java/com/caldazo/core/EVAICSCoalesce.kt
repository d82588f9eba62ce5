/*
 * Turns parsed EVA calendar segments into logbook entries plus readable verification flags. Flight
 * segments, minus midnight-to-midnight bands, are grouped by canonical flight number and chained
 * into runs while each segment starts within 20 minutes of the previous one's end. Each run
 * becomes one flight entry spanning the first start to the last end, and each non-flight segment
 * becomes one duty entry at the pilot base. Problems are reported as flags instead of exceptions,
 * and month-start midnight departures also go into the suspect key set.
 */
package com.caldazo.core

import java.time.LocalDate

object EVAICSCoalesce {
    /**
     * Largest end-to-start gap that still joins two segments into one run; a gap of exactly 20
     * joins, and overlaps (negative gaps) always join.
     */
    const val gapToleranceMinutes = 20

    /**
     * Skips leading spaces, then returns the first word and, if anything follows the single
     * separating space, the rest unsplit; "  BR 12 X" gives ["BR", "12 X"], "BR " gives ["BR"],
     * and an empty or all-space string gives an empty list.
     */
    private fun splitFirstWord(summary: String): List<String> {
        var i = 0
        while (i < summary.length && summary[i] == ' ') i++
        if (i >= summary.length) return emptyList()
        var j = summary.indexOf(' ', i)
        if (j < 0) j = summary.length
        val parts = mutableListOf(summary.substring(i, j))
        if (j + 1 < summary.length) parts.add(summary.substring(j + 1))
        return parts
    }

    /**
     * Groups by flight key in first-seen order, sorts each group by start and cuts a new run when
     * a start is more than gapToleranceMinutes after the previous end; a segment ending 10:00
     * joins one starting 10:15 but not one starting 10:30.
     */
    internal fun runs(segments: List<EVASegment>): List<List<EVASegment>> {
        // Full-day bands are dropped here, so a flight number seen only as bands produces no run;
        // duties() flags that case.
        val flights = segments.filter { it.isFlight && !isFullDayBand(it) }
        val byKey = LinkedHashMap<String, MutableList<EVASegment>>()
        for (s in flights)
            byKey.getOrPut(flightKey(s.summary)) { mutableListOf() }.add(s)
        val result = mutableListOf<List<EVASegment>>()
        for (group in byKey.values) {
            val ordered = group.sortedBy { minutes(it.startLocal) }
            var current = mutableListOf<EVASegment>()
            for (seg in ordered) {
                val last = current.lastOrNull()
                if (last != null && minutes(seg.startLocal) - minutes(last.endLocal)
                    > gapToleranceMinutes) {
                    result.add(current)
                    current = mutableListOf()
                }
                current.add(seg)
            }
            if (current.isNotEmpty()) result.add(current)
        }
        // Runs are never empty, so it[0] is safe; the final order is by each run's first start
        // across all keys.
        result.sortBy { minutes(it[0].startLocal) }
        return result
    }

    // Minutes since the epoch for a local "yyyy-MM-dd HH:mm" timestamp, read from its digits.
    internal fun minutes(local: String): Int {
        // Non-digits are dropped first, so separators never matter; with 8 to 11 digits only the
        // day counts (as midnight), with fewer than 8 the result is 0, and an unreadable hour or
        // minute counts as 0.
        val digits = local.filter { HTMLRegex.isNumber(it.code) }
        if (digits.length < 12) {
            if (digits.length >= 8) return dayNumber(digits) * 1440
            return 0
        }
        val h = ScheduleTime.asciiInt(digits.drop(8).take(2))?.toInt() ?: 0
        val mi = ScheduleTime.asciiInt(digits.drop(10).take(2))?.toInt() ?: 0
        return dayNumber(digits) * 1440 + h * 60 + mi
    }

    /**
     * Adds months and days to January 1 instead of building the date directly, so out-of-range
     * values roll over rather than throw: month 13 becomes January of the next year, day 32 of
     * January becomes February 1. If any part is null the day number is 0.
     */
    private fun dayNumber(digits: String): Int {
        val y = ScheduleTime.asciiInt(digits.take(4))?.toInt()
        val mo = ScheduleTime.asciiInt(digits.drop(4).take(2))?.toInt()
        val d = ScheduleTime.asciiInt(digits.drop(6).take(2))?.toInt()
        if (y != null && mo != null && d != null) {
            return LocalDate.of(y, 1, 1).plusMonths((mo - 1).toLong())
                .plusDays((d - 1).toLong()).toEpochDay().toInt()
        }
        return 0
    }

    /**
     * Splits off the first word as one argument and passes the remainder as the other; an empty
     * summary falls back to "BR" with an empty remainder. The key groups runs and is also the
     * logged flight number.
     */
    private fun flightKey(summary: String): String {
        val parts = splitFirstWord(summary)
        return canonicalFlightNo(
            parts.getOrNull(0) ?: "BR",
            if (parts.size > 1) parts[1] else "")
    }

    internal fun isMonthStartMidnight(start: String): Boolean =
        start.endsWith("-01 00:00")

    /**
     * Only the times are checked, so a midnight-to-midnight span of several days also counts as a
     * band.
     */
    private fun isFullDayBand(s: EVASegment): Boolean =
        s.startLocal.endsWith("00:00") && s.endLocal.endsWith("00:00")

    /**
     * Works in fixed passes: parse warnings, flight keys lost to band filtering, close splits, one
     * entry per run, then one entry per non-flight segment, so flags appear in that order.
     */
    fun duties(
        segments: List<EVASegment>,
        pilotBase: String,
        timezones: Map<String, String>
    ): EVAICSDuties {
        val entries = mutableListOf<ScheduleLogbookEntry>()
        val flags = mutableListOf<String>()
        val suspect = mutableSetOf<LogbookEntryKey>()

        for (s in segments) s.parseWarning?.let { flags.add(it) }

        val runsList = runs(segments)
        val parsedKeys = runsList.map { flightKey(it[0].summary) }.toSet()
        val rawFlightKeys = segments.filter { it.isFlight }
            .map { flightKey(it.summary) }.toSet()
        // Sorted so these flags come out in a stable order.
        for (k in (rawFlightKeys - parsedKeys).sorted()) {
            flags.add(
                "$k: all segments were full-day bands (00:00→00:00) — no real leg parsed, verify")
        }

        val byKey = LinkedHashMap<String, MutableList<List<EVASegment>>>()
        for (r in runsList)
            byKey.getOrPut(flightKey(r[0].summary)) { mutableListOf() }.add(r)
        for ((k, group) in byKey) {
            if (group.size > 1) {
                val sorted = group.sortedBy { minutes(it[0].startLocal) }
                for (i in 1 until sorted.size) {
                    val prev = sorted[i - 1]
                    val cur = sorted[i]
                    val gap = minutes(cur[0].startLocal) - minutes(prev[prev.size - 1].endLocal)
                    // Runs of the same key less than 6 hours apart may be one flight cut by a gap
                    // over 20 minutes; a 90-minute gap is flagged, a 7-hour gap is not.
                    if (gap < 360)
                        flags.add(
                            "$k: suspicious split — runs at ${cur[0].startLocal} and " +
                                "${prev[0].startLocal} only ${gap}min apart, verify")
                }
            }
        }

        for (run in runsList) {
            val first = run[0]
            val last = run[run.size - 1]
            val key = flightKey(first.summary)
            // Empty locations are ignored; the run must name exactly one distinct route, otherwise
            // no entry is made for it.
            val routes = run.map { it.location }.filter { it.isNotEmpty() }.toSet()
            if (routes.size != 1) {
                val msg = if (routes.isEmpty()) "empty/unreadable route"
                else "disagreeing route " +
                    routes.sorted().joinToString(", ", "[", "]") { "\"$it\"" }
                flags.add(key + " " + first.startLocal + ": " + msg + " — skipped")
                continue
            }
            val route = routes.first()
            // Empty pieces are dropped, so "AAA--BBB" still yields two legs, while "AAA-BBB-CCC"
            // is rejected.
            val legs = route.split("-").filter { it.isNotEmpty() }
            if (legs.size != 2) {
                flags.add(
                    key + " " + first.startLocal + ": unreadable route \"" + route + "\" — skipped")
                continue
            }
            val dep = legs[0]
            val arr = legs[1]
            val logFlightNo = key
            val qualifier = run.firstNotNullOfOrNull { it.ownerQualifier }
            // A missing qualifier only raises a flag; the entry is still created with a null
            // qualifier.
            if (qualifier == null)
                flags.add(
                    key + " " + first.startLocal
                        + ": owner qualifier missing/unrecognized — verify loggability")
            // The entry is still logged, but its key is also recorded as suspect.
            if (isMonthStartMidnight(first.startLocal)) {
                flags.add(
                    key + " " + first.startLocal
                        + ": first segment at month-start midnight — verify departure date")
                suspect.add(LogbookEntryKey(
                    logFlightNo,
                    normalizedDatabaseDate(first.startLocal.take(10)),
                    dep))
            }
            val date = first.startLocal.take(10)
            var depUTC: String? = null
            var arrUTC: String? = null
            // Any ScheduleParseError leaves the UTC time null and is reported as a timezone-map
            // miss.
            try {
                depUTC = ScheduleTime.localToUTC(slashDate(first.startLocal), dep, timezones)
            } catch (_: ScheduleParseError) {}
            try {
                // Arrival uses the last segment's end, so the entry spans the whole run.
                arrUTC = ScheduleTime.localToUTC(slashDate(last.endLocal), arr, timezones)
            } catch (_: ScheduleParseError) {}
            if (depUTC == null && dep.isNotEmpty())
                flags.add(key + " " + date + ": airport " + dep +
                    " not in timezone map — UTC unresolved, verify")
            if (arrUTC == null && arr.isNotEmpty())
                flags.add(key + " " + date + ": airport " + arr +
                    " not in timezone map — UTC unresolved, verify")
            entries.add(ScheduleLogbookEntry(
                flightNo = logFlightNo,
                localDepDate = normalizedDatabaseDate(first.startLocal.take(10)),
                depAirport = dep,
                depAirportIATA = dep,
                arrAirport = arr,
                arrAirportIATA = arr,
                depLocal = first.startLocal,
                arrLocal = last.endLocal,
                depUTC = depUTC,
                arrUTC = arrUTC,
                myQualifier = qualifier,
                dutyType = DutyKind.Flight.dutyTypeString,
                dutyMeaning = null,
                status = DutyStatus.planned,
                parserVersion = 0,
                source = EntrySource.ics
            ))
        }

        for (s in segments) {
            // Non-flight segments each become one duty entry keyed by their summary, with the
            // pilot base as departure.
            if (s.isFlight) continue
            val kind = DutyKind.kindForCode(s.summary)
            // All-day segments and failed range parses leave every time null.
            val range = if (!s.isAllDay) {
                try {
                    // Rebuilds an "HH:mm - HH:mm" code from the time tails and takes the date from
                    // the start only.
                    val code = s.startLocal.takeLast(5) + " - " + s.endLocal.takeLast(5)
                    ScheduleTime.splitRange(
                        code, s.startLocal.take(10), pilotBase, timezones)
                } catch (_: ScheduleParseError) { null }
            } else null

            entries.add(ScheduleLogbookEntry(
                flightNo = s.summary,
                localDepDate = normalizedDatabaseDate(s.startLocal.take(10)),
                depAirport = pilotBase,
                depAirportIATA = pilotBase,
                arrAirport = null,
                arrAirportIATA = null,
                depLocal = range?.depLocal,
                arrLocal = range?.arrLocal,
                depUTC = range?.depUTC,
                arrUTC = range?.arrUTC,
                myQualifier = null,
                dutyType = kind.dutyTypeString,
                dutyMeaning = s.summary,
                status = DutyStatus.planned,
                parserVersion = 0,
                source = EntrySource.ics
            ))
        }

        return EVAICSDuties(entries, flags, suspect)
    }

    /**
     * Replaces every dash; only the date part of a timestamp contains any.
     */
    private fun slashDate(isoDate: String): String = isoDate.replace("-", "/")
}
