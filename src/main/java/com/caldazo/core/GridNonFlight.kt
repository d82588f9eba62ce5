package com.caldazo.core

/** A non-flight duty block on the roster grid. */
data class GridNonFlight(
    var day: Int,
    var localDepDate: String,
    var code: String,
    var timeRange: String?,
    var meaning: String,
    var dutyType: String,
    var simulator: String? = null,
    var session: String? = null,
    var detailURL: String? = null
)
