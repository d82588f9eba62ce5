package com.caldazo.core

/** Parsed grid for one month's text. */
data class ParsedGrid(
    internal var yearMonth: String,
    var ownerPresent: Boolean,
    var flights: List<GridFlightRef>,
    internal var nonFlights: List<GridNonFlight>,
    var unreadableDays: List<Int>,
)
