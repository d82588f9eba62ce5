package com.caldazo.core

/** One flight row of a Flight Detail page, with the page's crew cards. Times are the page's
 *  local "yyyy/MM/dd HH:mm"; [flightTime] is "HH:mm". */
data class ParsedFlightDetail(
    val url: String,
    val flightNo: String,
    val dep: String,
    val arr: String,
    val briefing: String,
    val departure: String,
    val arrival: String,
    val debriefing: String,
    val flightTime: String,
    val aircraftTail: String,
    val crew: List<CrewCard>,
) {
    /** The crew card of [companyID], or null when the page has none. */
    fun owner(companyID: String): CrewCard? = crew.firstOrNull { it.companyID == companyID }

    /** The departure's own date, or [gridDate] when the page gives none. */
    fun depDateKey(gridDate: String): String =
        normalizedDatabaseDate(departure.substringBefore(' ').ifEmpty { gridDate })
}
