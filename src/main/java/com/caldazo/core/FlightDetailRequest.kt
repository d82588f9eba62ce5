package com.caldazo.core

/**
 * Request for a flight's detail page, with the company ID and arrival airport that go with it.
 */
data class FlightDetailRequest(
    val url: String,
    val companyID: String,
    val arrAirport: String,
    val detailURL: String
)
