package com.caldazo.core

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign

/**
 * Layover derivation from flight duty legs. Timezones are named context, not
 * guesses: a missing or invalid entry for either station makes its row
 * Underivable.
 */
object LayoverDerivation {

    /**
     * Layover rows for [duties], in duty order. [pilotBase] is the base IATA;
     * [timezones] maps IATA → zone id.
     *
     * When [now] is given, a layover whose next briefing is not after it is
     * no longer emitted. Null — the default — keeps every layover.
     */
    fun derive(
        duties: List<PlanDuty>,
        pilotBase: String,
        timezones: Map<String, String>,
        now: Instant? = null,
    ): List<LayoverRow> {
        val flights = duties.filter { dutyKind(it.dutyType) == PlanDutyKind.flight }
        if (flights.isEmpty()) return emptyList()
        val base = pilotBase.trimSpacesAndTabs().uppercase()

        val rows = mutableListOf<LayoverRow>()
        // Pairwise walk: flight N's arrival → flight N+1's briefing.
        for (i in 0 until flights.size - 1) {
            val arrived = flights[i]
            val next = flights[i + 1]
            val station = arrived.destIATA?.let { it.trimSpacesAndTabs().uppercase() }
            if (station == null) {
                rows += LayoverRow.Underivable("missing arrival airport for ${arrived.flightNo}")
                continue
            }
            // Checked before the time and timezone lookups, so a return to base never yields an
            // Underivable row, even with missing times.
            if (station == base) continue // base return — home, not a layover
            val arrUTC = parseUTC(arrived.arrUTC)
            if (arrUTC == null) {
                rows += LayoverRow.Underivable("missing arrival time for ${arrived.flightNo}")
                continue
            }
            val nextUTC = parseUTC(next.briefingUTC)
            if (nextUTC == null) {
                rows += LayoverRow.Underivable("missing next briefing time for ${next.flightNo}")
                continue
            }
            val homeZone = timezones[base]?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            if (homeZone == null) {
                rows += LayoverRow.Underivable("no timezone for $base")
                continue
            }
            val stationZone = timezones[station]?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            if (stationZone == null) {
                rows += LayoverRow.Underivable("no timezone for $station")
                continue
            }
            // Offsets are read at the arrival instant, so the daylight-saving state at arrival
            // governs both.
            val homeOffsetMin = homeZone.rules.getOffset(arrUTC).totalSeconds / 60
            val stationOffsetMin = stationZone.rules.getOffset(arrUTC).totalSeconds / 60
            // Folds the gap into (-12, 12] hours so the shorter way round wins. Example: base
            // +01:00 (60) and station -05:00 (-300) give -6.0; mod 24 makes that 18, which becomes
            // -6.
            val tzDiff = ((stationOffsetMin - homeOffsetMin).toDouble() / 60)
                .mod(24.0)
                .let { if (it > 12) it - 24 else it }
            // Half-hour zones round away from zero. Example: +5.5 h becomes 6 and -5.5 h becomes
            // -6.
            val context = LayoverContext(
                arrivalUTC = arrUTC,
                homeUTCOffsetMinutes = homeOffsetMin,
                stationUTCOffsetMinutes = stationOffsetMin,
                legalRestWindowUTC = RestWindow(arrUTC, nextUTC),
                // Round half away from zero.
                timeZonesCrossed = (sign(tzDiff) * floor(abs(tzDiff) + 0.5)).toInt(),
                adaptationDays = localMidnightsCrossed(arrUTC, nextUTC, stationZone),
            )
            // Once the next briefing has passed, the layover is over.
            if (now != null && nextUTC <= now) continue
            rows += LayoverRow.Layover(
                station = station,
                arrivalUTC = arrUTC,
                nextBriefingUTC = nextUTC,
                context = context,
            )
        }

        // A last flight ending away from base is pending import, unless its
        // month is earlier than the latest month among the duties.
        flights.lastOrNull()?.let { last ->
            val endStation = last.destIATA?.let { it.trimSpacesAndTabs().uppercase() }
            when {
                // The pairwise loop never checks the last flight's destination, so this row is not
                // a duplicate.
                endStation == null -> rows += LayoverRow.Underivable(
                    "missing arrival airport for ${last.flightNo}",
                )
                endStation == base -> Unit // back at base — no row
                else -> {
                    val newest = YearMonth(last.localDepDate.take(7))
                    val newestImport = duties.mapNotNull { YearMonth(it.localDepDate.take(7)) }.maxOrNull()
                    // A date whose first seven characters do not parse counts as newest, so the
                    // pending row is kept.
                    val isNewest = newest == null || newestImport == null || newest >= newestImport
                    if (isNewest) {
                        // This row is added whether or not now is given.
                        rows += LayoverRow.ImportPending(
                            station = endStation,
                            localArrivalDate = last.arrLocal?.take(10) ?: last.localDepDate,
                            flightNo = last.flightNo,
                        )
                    }
                }
            }
        }
        return rows
    }

    /** Local midnights crossed (raw, unrounded), measured on the station
     *  clock. 0.0 on an empty or inverted window. */
    private fun localMidnightsCrossed(from: Instant, to: Instant, stationZone: ZoneId): Double {
        if (from >= to) return 0.0
        var count = 0.0
        // Starts at the station-local midnight on or before arrival, so that midnight is never
        // counted. Example: arriving 22:00 local with briefing at 10:00 the next day gives 1.0.
        var midnight = from.atZone(stationZone).toLocalDate().atStartOfDay(stationZone)
        while (true) {
            midnight = midnight.plusDays(1)
            // A midnight falling exactly at the briefing is not counted.
            if (midnight.toInstant() >= to) break
            count += 1
        }
        return count
    }

    private fun parseUTC(iso: String?): Instant? = parseUTCInstant(iso)
}
