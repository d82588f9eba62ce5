/*
 * One flight row of an official crew log; key identifies it by flight number, normalized date and
 * departure airport.
 */
package com.caldazo.core

data class OfficialCrewLogEntry(
    var date: String,
    var flightNo: String,
    var depAirport: String,
    var arrAirport: String,
    var aircraftType: String,
    var flightMinutes: Int,
    var takeoffs: Int,
    var landings: Int,
    var autoland: Int
) {
    internal val key: LogbookEntryKey
        get() = LogbookEntryKey(flightNo, normalizedDatabaseDate(date), depAirport)
}
