/*
 * Computes takeoff and landing recency per aircraft type over the 90 days ending today, from
 * logbook entries. recency filters each flight-loggable entry, turns it into an Event and groups
 * events by type. For each type it sums only the events inside the window, derives PIC night
 * counts and completeness, and asks dropBelowDate when the count would fall below the threshold.
 * Dates are compared as strings, so they must be zero-padded year-month-day.
 */
package com.caldazo.core

import java.time.LocalDate
import java.util.Locale

object RecencyEngine {

    data class TypeRecency(
        val acType: String,
        val count90Day: Int,
        val meetsThreshold: Boolean,
        val dropBelowDate: String?,
        val nightPFCount90Day: Int,
        val isComplete: Boolean
    )

    private data class Event(
        val date: String,
        val takeoffs: Int,
        val landings: Int,
        val nightUnits: Int,
        val isPIC: Boolean,
        val missingLandingSplit: Boolean
    )

    const val threshold90Day: Int = 3

    fun recency(entries: List<LogbookEntryRecord>, today: String): List<TypeRecency> {
        // An unparseable today yields an empty list rather than an error.
        val todayDate = parse(today) ?: return emptyList()
        // 90-day window including today
        val windowStart = ymd(todayDate.minusDays(89))

        val byType = mutableMapOf<String, MutableList<Event>>()

        for (entry in entries) {
            if (!isFlightLoggable(entry.dutyType, entry.myQualifier, entry.myPosition)) continue
            val acType = entry.loggedAcType ?: entry.acType
            if (acType.isNullOrEmpty()) continue
            // Future-dated entries are skipped, while older ones are kept and filtered per type
            // later.
            if (entry.localDepDate > today) continue

            // Explicit totals win; otherwise day and night splits are summed, and all-null splits
            // count as 0.
            val toVal = entry.takeoffs ?: (formCount(entry.toDay, entry.toNight) ?: 0)
            val ldgVal = entry.landings ?: (formCount(entry.ldgDay, entry.ldgNight) ?: 0)
            if (toVal + ldgVal <= 0) continue

            val isPIC = AfterLandingDerive.capacityFromStored(
                entry.pilotFunction, entry.myPosition
            ).capacity == AfterLandingDerive.Capacity.pic

            // Missing night splits count as zero, and missingLandingSplit flags that gap only when
            // landings were made.
            val event = Event(
                date = entry.localDepDate,
                takeoffs = toVal,
                landings = ldgVal,
                nightUnits = (entry.toNight ?: 0) + (entry.ldgNight ?: 0),
                isPIC = isPIC,
                missingLandingSplit = ldgVal > 0 && entry.ldgNight == null
            )

            byType.getOrPut(acType) { mutableListOf() }.add(event)
        }

        // Types whose events all fall before the window still appear, with count 0.
        return byType.keys.sorted().map { acType ->
            val all = byType[acType]!!
            val inWindow = all.filter { it.date >= windowStart }
            // The lower sum counts: 4 takeoffs and 2 landings give 2, below the threshold of 3.
            val count = minOf(inWindow.sumOf { it.takeoffs }, inWindow.sumOf { it.landings })
            val meets = count >= threshold90Day
            val nightPF = inWindow.filter { it.isPIC }.sumOf { it.nightUnits }
            val isComplete = inWindow.none { it.missingLandingSplit }
            TypeRecency(
                acType = acType,
                count90Day = count,
                meetsThreshold = meets,
                dropBelowDate = if (meets) dropBelowDate(inWindow) else null,
                nightPFCount90Day = nightPF,
                isComplete = isComplete
            )
        }
    }

    private fun formCount(day: Int?, night: Int?): Int? =
        if (day == null && night == null) null else (day ?: 0) + (night ?: 0)

    // Walks events newest first; the event that completes the threshold leaves the window 90 days after it.
    private fun dropBelowDate(inWindowEvents: List<Event>): String? {
        var runningTO = 0
        var runningL = 0
        val descending = inWindowEvents.sortedByDescending { it.date }
        for (event in descending) {
            runningTO += event.takeoffs
            runningL += event.landings
            // Example: newest events 2024-03-20 (1 takeoff, 1 landing) and 2024-03-10 (2, 2) reach
            // 3 at 03-10, giving 2024-06-08.
            if (minOf(runningTO, runningL) >= threshold90Day) {
                val eventDate = parse(event.date) ?: return null
                return ymd(eventDate.plusDays(90))
            }
        }
        return null
    }

    private fun parse(ymd: String): LocalDate? {
        // Month and day overflow roll forward, so 2024-02-30 becomes 2024-03-01.
        val p = ymd.split("-").filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }
        if (p.size != 3) return null
        return runCatching {
            LocalDate.of(p[0], 1, 1)
                .plusMonths((p[1] - 1).toLong())
                .plusDays((p[2] - 1).toLong())
        }.getOrNull()
    }

    /**
     * Zero padding keeps results comparable with the stored date strings.
     */
    private fun ymd(date: LocalDate): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", date.year, date.monthValue, date.dayOfMonth)
}
