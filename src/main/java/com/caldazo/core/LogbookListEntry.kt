/*
 * Holds one logbook list row as a mutable data class and builds it from a Row by column name. The
 * entry can then report whether it is a loggable flight by passing its duty type, qualifier and
 * position to a shared check.
 */
package com.caldazo.core

/**
 * Every field is a var, so an entry can be edited in place after loading. The defaults for status,
 * loggedTimeSource and dutyType apply only when the constructor is called directly, because
 * fromRow supplies every field.
 */
data class LogbookListEntry(
    var flightNo: String,
    var localDepDate: String,
    var depAirport: String,
    var arrAirport: String? = null,
    var status: DutyStatus = DutyStatus.planned,
    var myQualifier: String? = null,
    var myPosition: String?  = null,
    var scheduledFlightMin: Int? = null,
    var actualFlightMin: Int? = null,
    var manualFlightMin: Int? = null,
    var loggedFlightMin: Int? = null,
    var loggedTimeSource: String = "None",
    var takeoffs: Int? = null,
    var landings: Int? = null,
    var autoland: Int? = null,
    var dutyType: String = "FLIGHT",
    var briefingUTC: String? = null,
    var depUTC: String? = null,
    var arrUTC: String? = null,
    var debriefingUTC: String? = null,
    var offBlockUTC: String? = null,
    var blockInUTC: String? = null,
    var takeoffUTC: String? = null,
    var landingUTC: String? = null,
    // Airports actually flown
    var actualDepAirport: String? = null,
    var actualArrAirport: String? = null,
    // Aircraft
    var tailNo: String? = null,
    var acType: String? = null
) {
    /**
     * The result depends only on dutyType, myQualifier and myPosition. Changing any of those vars
     * changes the answer for the same entry, while times and status play no part.
     */
    fun isLoggableFlight(): Boolean = isFlightLoggable(dutyType, myQualifier, myPosition)

    companion object {
        // Only flight_no, local_dep_date, dep_airport, status, logged_time_source and duty_type
        // are read with string. Every other column uses an OrNull reader. Status arrives as text
        // and is converted through decodeStatus.
        fun fromRow(row: Row) = LogbookListEntry(
            flightNo = row.string("flight_no"),
            localDepDate = row.string("local_dep_date"),
            depAirport = row.string("dep_airport"),
            arrAirport = row.stringOrNull("arr_airport"),
            status = decodeStatus(row.string("status")),
            myQualifier = row.stringOrNull("my_qualifier"),
            myPosition = row.stringOrNull("my_position"),
            scheduledFlightMin = row.intOrNull("scheduled_flight_min"),
            actualFlightMin = row.intOrNull("actual_flight_min"),
            manualFlightMin = row.intOrNull("manual_flight_min"),
            loggedFlightMin = row.intOrNull("logged_flight_min"),
            loggedTimeSource = row.string("logged_time_source"),
            takeoffs = row.intOrNull("takeoffs"),
            landings = row.intOrNull("landings"),
            autoland = row.intOrNull("autoland"),
            dutyType = row.string("duty_type"),
            briefingUTC = row.stringOrNull("briefing_utc"),
            depUTC = row.stringOrNull("dep_utc"),
            arrUTC = row.stringOrNull("arr_utc"),
            debriefingUTC = row.stringOrNull("debriefing_utc"),
            offBlockUTC = row.stringOrNull("off_block_utc"),
            blockInUTC = row.stringOrNull("block_in_utc"),
            takeoffUTC = row.stringOrNull("takeoff_utc"),
            landingUTC = row.stringOrNull("landing_utc"),
            actualDepAirport = row.stringOrNull("actual_dep_airport"),
            actualArrAirport = row.stringOrNull("actual_arr_airport"),
            tailNo = row.stringOrNull("tail_no"),
            acType = row.stringOrNull("ac_type")
        )
    }
}
