/*
 * Represents one logbook row that joins scheduled duty data with logged flight data, and converts
 * it between three forms: a database row, this full record, and the schedule-only
 * ScheduleLogbookEntry. The companion's fromRow reads every column by name. The secondary
 * constructor builds a record from a schedule entry and leaves every logged-flight field at its
 * default. scheduleProjection goes the other way and drops those logged fields. The computed
 * display properties prefer the actual diversion airports over the scheduled ones, so callers can
 * show where a flight really went without checking each field.
 */
package com.caldazo.core

/**
 * Only flightNo, localDepDate, depAirport, dutyType, status and parserVersion must be given;
 * source defaults to portal, icsDiscrepancy to 0, and every other field to null. All properties
 * are var, and the data class compares instances over all of them, so changing a logged value such
 * as nightMin also changes equality and the hash code.
 */
data class LogbookEntryRecord(
    var flightNo: String,
    var localDepDate: String,
    var depAirport: String,
    var depAirportIATA: String? = null,
    var arrAirport: String? = null,
    var arrAirportIATA: String? = null,
    var briefingLocal: String? = null,
    var depLocal: String? = null,
    var arrLocal: String? = null,
    var debriefingLocal: String? = null,
    var briefingUTC: String? = null,
    var depUTC: String? = null,
    var arrUTC: String? = null,
    var debriefingUTC: String? = null,
    var scheduledFlightMin: Int? = null,
    var tailNo: String? = null,
    var acType: String? = null,
    var myPosition: String? = null,
    var myQualifier: String? = null,
    var dutyType: String,
    var nonFlightCode: String? = null,
    var cellColor: String? = null,
    var sessionCode: String? = null,
    var dutyMeaning: String? = null,
    var dutyDetailURL: String? = null,
    var loggedAcType: String? = null,
    var acTypeSource: String? = null,
    var actualFlightMin: Int? = null,
    var takeoffs: Int? = null,
    var landings: Int? = null,
    var autoland: Int? = null,
    var pilotFunction: String? = null,
    var nightMin: Int? = null,
    var ifrMin: Int? = null,
    var restMin: Int? = null,
    var approachType: String? = null,
    var approachRunway: String? = null,
    var nightLanding: Int? = null,
    var toDay: Int? = null,
    var toNight: Int? = null,
    var ldgDay: Int? = null,
    var ldgNight: Int? = null,
    var remarks: String? = null,
    var status: DutyStatus,
    var parserVersion: Int,
    var rawHTMLRef: String? = null,
    var manualFlightMin: Int? = null,
    var multiPilotMin: Int? = null,
    var xcMin: Int? = null,
    var picMin: Int? = null,
    var picusMin: Int? = null,
    var sicMin: Int? = null,
    var dualMin: Int? = null,
    var instructorMin: Int? = null,
    var examinerMin: Int? = null,
    var ifrActualMin: Int? = null,
    var ifrSimulatedMin: Int? = null,
    var offBlockUTC: String? = null,
    var copilotCompanyID: String? = null,
    var blockInUTC: String? = null,
    var actualDepAirport: String? = null,
    var actualArrAirport: String? = null,
    var source: EntrySource = EntrySource.portal,
    var icsDiscrepancy: Int = 0,
    var takeoffUTC: String? = null,
    var landingUTC: String? = null,
) {
    // True as soon as either actual airport is set, even if it matches the scheduled airport,
    // because no value is compared. A record with only actualArrAirport set still counts as
    // diverted.
    val isDiverted: Boolean
        get() = actualDepAirport != null || actualArrAirport != null

    // Falls back from the actual airport to the IATA code to the stored airport. For example, with
    // actualDepAirport null and depAirportIATA null, the result is depAirport. The result is never
    // null because depAirport is non-null.
    val displayDepAirport: String
        get() = actualDepAirport ?: depAirportIATA ?: depAirport

    // Uses the same fallback order as the departure side, but arrAirport is nullable, so the
    // result is null only when actualArrAirport, arrAirportIATA and arrAirport are all null.
    val displayArrAirport: String?
        get() = actualArrAirport ?: arrAirportIATA ?: arrAirport

    // Only the schedule-related columns; logged flight data is left out.
    internal val scheduleProjection: ScheduleLogbookEntry
        get() = ScheduleLogbookEntry(
            flightNo = flightNo,
            localDepDate = localDepDate,
            depAirport = depAirport,
            depAirportIATA = depAirportIATA,
            arrAirport = arrAirport,
            arrAirportIATA = arrAirportIATA,
            briefingLocal = briefingLocal,
            depLocal = depLocal,
            arrLocal = arrLocal,
            debriefingLocal = debriefingLocal,
            briefingUTC = briefingUTC,
            depUTC = depUTC,
            arrUTC = arrUTC,
            debriefingUTC = debriefingUTC,
            scheduledFlightMin = scheduledFlightMin,
            tailNo = tailNo,
            acType = acType,
            myPosition = myPosition,
            myQualifier = myQualifier,
            dutyType = dutyType,
            nonFlightCode = nonFlightCode,
            cellColor = cellColor,
            sessionCode = sessionCode,
            dutyMeaning = dutyMeaning,
            dutyDetailURL = dutyDetailURL,
            status = status,
            parserVersion = parserVersion,
            rawHTMLRef = rawHTMLRef,
            source = source,
        )

    // Copies each schedule field one to one, except localDepDate, which goes through
    // normalizedDatabaseDate. Because of that, a schedule entry turned into a record and projected
    // back returns the normalized date, not the original string. Logged-flight fields such as
    // actualFlightMin and picMin stay null, and icsDiscrepancy stays 0, because the schedule has
    // no values for them.
    constructor(schedule: ScheduleLogbookEntry) : this(
        flightNo = schedule.flightNo,
        localDepDate = normalizedDatabaseDate(schedule.localDepDate),
        depAirport = schedule.depAirport,
        depAirportIATA = schedule.depAirportIATA,
        arrAirport = schedule.arrAirport,
        arrAirportIATA = schedule.arrAirportIATA,
        briefingLocal = schedule.briefingLocal,
        depLocal = schedule.depLocal,
        arrLocal = schedule.arrLocal,
        debriefingLocal = schedule.debriefingLocal,
        briefingUTC = schedule.briefingUTC,
        depUTC = schedule.depUTC,
        arrUTC = schedule.arrUTC,
        debriefingUTC = schedule.debriefingUTC,
        scheduledFlightMin = schedule.scheduledFlightMin,
        tailNo = schedule.tailNo,
        acType = schedule.acType,
        myPosition = schedule.myPosition,
        myQualifier = schedule.myQualifier,
        dutyType = schedule.dutyType,
        nonFlightCode = schedule.nonFlightCode,
        cellColor = schedule.cellColor,
        sessionCode = schedule.sessionCode,
        dutyMeaning = schedule.dutyMeaning,
        dutyDetailURL = schedule.dutyDetailURL,
        status = schedule.status,
        parserVersion = schedule.parserVersion,
        rawHTMLRef = schedule.rawHTMLRef,
        source = schedule.source,
    )

    // Holds the table name and the row decoder, so callers can build records without an existing
    // instance.
    companion object {
        // As a const val this is a compile-time constant, so it can be used in annotations and
        // other constant expressions.
        const val databaseTableName = "logbook_entry"

        // Required properties are read with string or int, and optional ones with stringOrNull or
        // intOrNull, so each nullable column maps to a nullable field. Status and source are
        // stored as text and turned back into their enums by decodeStatus and decodeSource.
        // pilotFunction is read from the column named function, not from a column matching its
        // property name. Unlike the secondary constructor, this path does not normalize
        // localDepDate; it keeps whatever string the row holds. icsDiscrepancy is read as a
        // required int, so the constructor's default of 0 does not apply here.
        fun fromRow(row: Row) = LogbookEntryRecord(
            flightNo = row.string("flight_no"),
            localDepDate = row.string("local_dep_date"),
            depAirport = row.string("dep_airport"),
            depAirportIATA = row.stringOrNull("dep_airport_iata"),
            arrAirport = row.stringOrNull("arr_airport"),
            arrAirportIATA = row.stringOrNull("arr_airport_iata"),
            briefingLocal = row.stringOrNull("briefing_local"),
            depLocal = row.stringOrNull("dep_local"),
            arrLocal = row.stringOrNull("arr_local"),
            debriefingLocal = row.stringOrNull("debriefing_local"),
            briefingUTC = row.stringOrNull("briefing_utc"),
            depUTC = row.stringOrNull("dep_utc"),
            arrUTC = row.stringOrNull("arr_utc"),
            debriefingUTC = row.stringOrNull("debriefing_utc"),
            scheduledFlightMin = row.intOrNull("scheduled_flight_min"),
            tailNo = row.stringOrNull("tail_no"),
            acType = row.stringOrNull("ac_type"),
            myPosition = row.stringOrNull("my_position"),
            myQualifier = row.stringOrNull("my_qualifier"),
            dutyType = row.string("duty_type"),
            nonFlightCode = row.stringOrNull("non_flight_code"),
            cellColor = row.stringOrNull("cell_color"),
            sessionCode = row.stringOrNull("session_code"),
            dutyMeaning = row.stringOrNull("duty_meaning"),
            dutyDetailURL = row.stringOrNull("duty_detail_url"),
            loggedAcType = row.stringOrNull("logged_ac_type"),
            acTypeSource = row.stringOrNull("ac_type_source"),
            actualFlightMin = row.intOrNull("actual_flight_min"),
            takeoffs = row.intOrNull("takeoffs"),
            landings = row.intOrNull("landings"),
            autoland = row.intOrNull("autoland"),
            pilotFunction = row.stringOrNull("function"),
            nightMin = row.intOrNull("night_min"),
            ifrMin = row.intOrNull("ifr_min"),
            restMin = row.intOrNull("rest_min"),
            approachType = row.stringOrNull("approach_type"),
            approachRunway = row.stringOrNull("approach_runway"),
            nightLanding = row.intOrNull("night_landing"),
            toDay = row.intOrNull("to_day"),
            toNight = row.intOrNull("to_night"),
            ldgDay = row.intOrNull("ldg_day"),
            ldgNight = row.intOrNull("ldg_night"),
            remarks = row.stringOrNull("remarks"),
            status = decodeStatus(row.string("status")),
            parserVersion = row.int("parser_version"),
            rawHTMLRef = row.stringOrNull("raw_html_ref"),
            manualFlightMin = row.intOrNull("manual_flight_min"),
            multiPilotMin = row.intOrNull("multi_pilot_min"),
            xcMin = row.intOrNull("xc_min"),
            picMin = row.intOrNull("pic_min"),
            picusMin = row.intOrNull("picus_min"),
            sicMin = row.intOrNull("sic_min"),
            dualMin = row.intOrNull("dual_min"),
            instructorMin = row.intOrNull("instructor_min"),
            examinerMin = row.intOrNull("examiner_min"),
            ifrActualMin = row.intOrNull("ifr_actual_min"),
            ifrSimulatedMin = row.intOrNull("ifr_simulated_min"),
            offBlockUTC = row.stringOrNull("off_block_utc"),
            copilotCompanyID = row.stringOrNull("copilot_company_id"),
            blockInUTC = row.stringOrNull("block_in_utc"),
            actualDepAirport = row.stringOrNull("actual_dep_airport"),
            actualArrAirport = row.stringOrNull("actual_arr_airport"),
            source = decodeSource(row.string("source")),
            icsDiscrepancy = row.int("ics_discrepancy"),
            takeoffUTC = row.stringOrNull("takeoff_utc"),
            landingUTC = row.stringOrNull("landing_utc"),
        )
    }
}
