/*
 * Holds one scheduled duty as a logbook row: flight, airports, local and UTC times, crew and
 * aircraft details, duty classification, status and source.
 */
package com.caldazo.core

data class ScheduleLogbookEntry(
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
    var status: DutyStatus = DutyStatus.planned,
    var parserVersion: Int,
    var rawHTMLRef: String? = null,
    var source: EntrySource
) {
    /**
     * Built anew on each read from the mutable fields, so changing flightNo, localDepDate or
     * depAirport changes the key, while changes to any other field leave it the same.
     */
    internal val key: LogbookEntryKey get() = LogbookEntryKey(flightNo, localDepDate, depAirport)
}
