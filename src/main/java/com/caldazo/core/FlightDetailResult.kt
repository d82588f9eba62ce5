package com.caldazo.core

/** Raw HTML of a detail page and its URL. */
data class FlightDetailResult(
    val html: String,
    val url: String
)
