package com.caldazo.core

import java.time.Instant

/**
 * One derived layover row. Pure data, computed from duty legs.
 */
sealed interface LayoverRow {
    /** A stay at a non-base station between two flights. */
    data class Layover(
        val station: String,
        /** Arrival at the station (UTC). */
        val arrivalUTC: Instant,
        /** Briefing for the next flight (UTC). */
        val nextBriefingUTC: Instant,
        /** Offsets, rest window and adaptation data for this layover. */
        val context: LayoverContext,
    ) : LayoverRow

    /** The last flight ends at a non-base station and the next leg is not
     *  among the imported duties. */
    data class ImportPending(
        val station: String,
        val localArrivalDate: String,
        val flightNo: String,
    ) : LayoverRow

    /** A leg the app cannot derive safely from (missing field or timezone). */
    data class Underivable(val reason: String) : LayoverRow
}
