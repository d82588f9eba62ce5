/*
 * Splits loggable flight duties into one on-duty entry, a newest-first list still to log, and
 * monthly logged history, all judged against a supplied now. build runs the private predicates
 * inFlight, awaitingLog, inWindow and isOver. These compare the off-block, block-in and scheduled
 * UTC stamps against the limits below. A missing or unparseable stamp makes the first three
 * predicates false.
 */
package com.caldazo.core

import java.time.Instant
import java.time.ZoneOffset

/**
 * Classifies a logbook's loggable duties into display sections, relative
 * to a given `now`.
 */

private fun parseUTC(iso: String?): Instant? = parseUTCInstant(iso)

/** Seconds elapsed from [iso] to [now]; null if [iso] is absent or unparseable. */
private fun age(now: Instant, iso: String?): Double? =
    parseUTC(iso)?.let { secondsBetween(it, now) }

/**
 * The limits are in seconds: 24 h after off-block, 12 h after block-in, and 3 h of slack on either
 * side of the scheduled times.
 */
private const val inFlightMaxAge: Double = 24.0 * 3600
private const val awaitingMaxAge: Double = 12.0 * 3600
private const val windowSlack: Double = 3.0 * 3600

private fun LogbookListEntry.inFlight(now: Instant): Boolean =
    blockInUTC == null && (age(now, offBlockUTC)?.let { it <= inFlightMaxAge } ?: false)

/**
 * For example, dep 10:00 and arr 12:00 UTC give an inclusive window from 07:00 to 15:00.
 */
private fun LogbookListEntry.inWindow(now: Instant): Boolean {
    if (blockInUTC != null) return false
    val dep = parseUTC(depUTC) ?: return false
    val arr = parseUTC(arrUTC) ?: return false
    return now >= dep.plusSecondsD(-windowSlack) && now <= arr.plusSecondsD(windowSlack)
}

private fun LogbookListEntry.awaitingLog(now: Instant): Boolean {
    if (offBlockUTC == null) return false
    return age(now, blockInUTC)?.let { it <= awaitingMaxAge } ?: false
}

/**
 * Picks the entry with the earliest depUTC among those whose scheduled arrival is not yet past, or
 * else the earliest overall. depUTC is compared as a string, and a missing one counts as empty.
 */
private fun window(now: Instant, entries: List<LogbookListEntry>): LogbookListEntry? =
    entries.filter { parseUTC(it.arrUTC)?.let { arr -> arr >= now } ?: false }
        .minByOrNull { it.depUTC ?: "" }
        ?: entries.minByOrNull { it.depUTC ?: "" }

/**
 * An entry is over if it is blocked in, its off-block is older than 24 h, or its scheduled arrival
 * is before now. With no parseable arrival, its local date is compared with today's UTC day
 * instead.
 */
private fun LogbookListEntry.isOver(now: Instant, todayStr: String): Boolean {
    if (blockInUTC != null) return true
    val ageOB = age(now, offBlockUTC)
    if (ageOB != null && ageOB > inFlightMaxAge) return true
    val arr = parseUTC(arrUTC)
    if (arr != null) return arr < now
    return localDepDate <= todayStr
}

/**
 * Buckets `entries` into display sections relative to `now`. Only loggable
 * flight duties are considered.
 */
data class LogbookSections(
    val onDuty: LogbookListEntry?,
    val toLog: List<LogbookListEntry>,
    val history: List<Month>
) {
    /** A calendar month of logged history. */
    data class Month(
        val yearMonth: String,
        val entries: List<LogbookListEntry>,
        val blockMin: Int
    ) {
        val id: String
            get() = yearMonth
    }

    companion object {
        /** Classifies `entries` into display sections relative to `now`. */
        fun build(entries: List<LogbookListEntry>, now: Instant): LogbookSections {
            val flights = entries.filter { it.isLoggableFlight() }
            val todayStr = utcDay(now)
            val pending = flights.filter { it.loggedFlightMin == null }

            val candidates = pending.filter { it.inFlight(now) || it.awaitingLog(now) }
            var onDuty = candidates.maxByOrNull { maxOf(it.offBlockUTC ?: "", it.blockInUTC ?: "") }
            // An in-flight candidate stays. Otherwise a scheduled-window entry replaces it, and an
            // awaiting-log candidate survives only when no pending entry is inside its window.
            if (onDuty == null || !onDuty.inFlight(now)) {
                onDuty = window(now, pending.filter { it.inWindow(now) }) ?: onDuty
            }

            // Sorted newest first by depUTC, or by local date when depUTC is missing; the index
            // tiebreak keeps input order for equal keys.
            val toLog = pending
                .filter { it != onDuty && it.isOver(now, todayStr) }
                .withIndex()
                .sortedWith(Comparator { (ia, a), (ib, b) ->
                    val ka = a.depUTC ?: a.localDepDate
                    val kb = b.depUTC ?: b.localDepDate
                    if (ka != kb) kb.compareTo(ka) else ia.compareTo(ib)
                })
                .map { it.value }

            // History keeps only logged flights dated today or earlier, grouped by their yyyy-MM
            // prefix with minutes summed, newest month first.
            val loggedPast = flights.filter { it.loggedFlightMin != null && it.localDepDate <= todayStr }
            val history = loggedPast.groupBy { it.localDepDate.take(7) }
                .map { (ym, items) ->
                    Month(
                        yearMonth = ym,
                        entries = items,
                        blockMin = items.sumOf { it.loggedFlightMin ?: 0 }
                    )
                }
                .sortedByDescending { it.yearMonth }

            return LogbookSections(onDuty = onDuty, toLog = toLog, history = history)
        }

        /** The UTC calendar day of [date] as "yyyy-MM-dd". */
        internal fun utcDay(date: Instant): String =
            gregorianFormatter("yyyy-MM-dd", ZoneOffset.UTC).format(date)
    }
}
