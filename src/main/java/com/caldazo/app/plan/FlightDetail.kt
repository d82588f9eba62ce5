package com.caldazo.app.plan

import com.caldazo.core.AirportICAO
import com.caldazo.core.AirportInfo
import com.caldazo.core.BusFlight
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.FlightHeroFormat
import com.caldazo.core.FlightHeroSide
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.LogbookEntryRecord

/**
 * Presentation model for one flight's detail, computed once from the record.
 *
 * The timeline runs briefing → departure → arrival → debriefing.
 */
class FlightDetail(r: LogbookEntryRecord, val crew: List<CrewMemberRecord>) {
    /**
     * flightNo is kept as logged, including on a diverted entry, whose planned codes only change
     * the airport fields below.
     */
    val flt = r.flightNo

    // Planned IATA codes win over the logged airports.
    val busFlight = BusFlight(
        r.flightNo, r.depAirportIATA ?: r.depAirport, r.depLocal,
        r.arrAirportIATA ?: r.arrAirport, r.arrLocal)
    val route = "${r.displayDepAirport} → ${r.displayArrAirport ?: "—"}"

    // ICAO codes from the bundled table; anything unresolved falls back to
    // the logged code, a missing arrival shows "—".
    val icaoRoute: String = run {
        val m = AirportICAO.bundled()
        // The lookup is keyed on the logged code, not the planned IATA one. A code missing from
        // the table is shown unchanged.
        val dep = (m[r.depAirport] ?: r.depAirport)
        val arr = r.arrAirport?.let { m[it] ?: it } ?: "—"
        "$dep → $arr"
    }

    /** Notice for a diverted segment, showing the planned route. */
    val divertedNote: String? = if (r.isDiverted) {
        // With no IATA code set, the note falls back to the logged airports, so planned and flown
        // routes can read the same.
        val plannedDep = r.depAirportIATA ?: r.depAirport
        val plannedArr = r.arrAirportIATA ?: r.arrAirport ?: "—"
        "diverted · planned $plannedDep → $plannedArr"
    } else null

    /** Schedule-check discrepancy flag. */
    val icsDiscrepancy: Boolean = r.icsDiscrepancy != 0

    // The logged aircraft type wins over the scheduled one.
    val type: String = r.loggedAcType ?: r.acType ?: "—"
    val tail: String = r.tailNo ?: "—"
    /**
     * Built from the same three fields as entryKey, joined by " | ". Keep the two in step.
     */
    val key = "${r.flightNo} | ${r.localDepDate} | ${r.depAirport}"

    /** Structured identity of this entry. */
    val entryKey = LogbookEntryKey(
        r.flightNo, r.localDepDate, r.depAirport)

    class TL(
        val label: String,
        val local: String,
        val utc: String,
        val localDate: String,
        val utcDate: String
    )

    /**
     * The row order is fixed as briefing, departure, arrival, debriefing. Each date comes from the
     * same value as its time, so local and UTC dates can differ near midnight.
     */
    val timeline: List<TL> = listOf(
        TL("Briefing", hmUI(r.briefingLocal), hmZUI(r.briefingUTC),
            monthDayUI(r.briefingLocal), monthDayUI(r.briefingUTC)),
        TL("Departure", hmUI(r.depLocal), hmZUI(r.depUTC),
            monthDayUI(r.depLocal), monthDayUI(r.depUTC)),
        TL("Arrival", hmUI(r.arrLocal), hmZUI(r.arrUTC),
            monthDayUI(r.arrLocal), monthDayUI(r.arrUTC)),
        TL("Debriefing", hmUI(r.debriefingLocal), hmZUI(r.debriefingUTC),
            monthDayUI(r.debriefingLocal), monthDayUI(r.debriefingUTC))
    )

    /** Scheduled duration, or "—" when unknown. */
    val schedTime: String = r.scheduledFlightMin?.let { durationString(it) } ?: "—"

    /** Official (actual) duration — null = not logged. */
    val official: String? = r.actualFlightMin?.let { durationString(it) }
    /** Manual duration — null = not derived. */
    val manual: String? = r.manualFlightMin?.let { durationString(it) }
    /** The loggable value: official if logged, else manual. */
    val loggable: String? get() = official ?: manual

    /** Caption for the hero duration, based on which values exist. */
    val durationCaption: String
        get() = FlightHeroFormat.durationCaption(official != null, manual != null)

    /** Hero sides for departure and arrival. */
    val dep: FlightHeroSide = FlightHeroFormat.side(
        r.displayDepAirport,
        r.depUTC,
        r.depLocal,
        AirportInfo.info(r.depAirport)?.tz
    )
    /**
     * The arrival airport may be null. Then the label is "—" and no time zone is looked up.
     */
    val arr: FlightHeroSide = FlightHeroFormat.side(
        r.displayArrAirport ?: "—",
        r.arrUTC,
        r.arrLocal,
        r.arrAirport?.let { AirportInfo.info(it)?.tz }
    )

    /** The hero duration shown: official if logged, else manual, else schedule. */
    val heroDuration: String get() = loggable ?: schedTime

    /** True if either side carries a time. */
    val heroHasTimes: Boolean get() = dep.hasTime || arr.hasTime

    // Parser version tag.
    val parser = "v${r.parserVersion}"

    /** Where the duration comes from. */
    val source: String = when {
        // This matches the precedence of loggable and heroDuration. With both actual and manual
        // minutes set, the source is "Crew Log Hours".
        r.actualFlightMin != null -> "Crew Log Hours"
        r.manualFlightMin != null -> "Manual"
        else -> "Schedule"
    }
}
