/*
 * Holds one calendar duty row as a mutable data class, with an ID built from only the flight
 * number, local departure date and departure airport.
 */
package com.caldazo.core

/**
 * Calendar duty journal row.
 */
data class CalendarDutyEntry(
    var flightNo: String,
    var localDepDate: String,
    var depAirport: String,
    var arrAirport: String?,
    var dutyType: String,
    var nonFlightCode: String?,
    var briefingUTC: String?,
    var depUTC: String?,
    var arrUTC: String?,
    var debriefingUTC: String?,
    var status: DutyStatus,
    var scheduledFlightMin: Int? = null,
    var dutyMeaning: String? = null,
    var briefingLocal: String? = null,
    var depLocal: String? = null,
    var arrLocal: String? = null,
    var debriefingLocal: String? = null,
    var acType: String? = null,
    var tailNo: String? = null,
    var myQualifier: String? = null,
) {
    /**
     * Recomputed on every read, so changing flightNo, localDepDate or depAirport changes the ID,
     * while other fields never affect it.
     */
    val stableID: String
        get() = LogbookEntryKey(flightNo, localDepDate, depAirport).stableID
}
