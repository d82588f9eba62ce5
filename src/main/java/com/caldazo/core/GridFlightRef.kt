package com.caldazo.core

/** A flight link on the roster grid: its number, local departure date, arrival airport (the
 *  link's EndAP) and the detail page URL. */
data class GridFlightRef(
    val flightNo: String,
    val localDepDate: String,
    val arrAirport: String,
    val detailURL: String,
)
