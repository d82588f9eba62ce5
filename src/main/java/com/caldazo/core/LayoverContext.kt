package com.caldazo.core

import java.time.Instant

/**
 * Per-layover detail: UTC offsets of base and station (minutes; +01:00 = 60),
 * the layover's rest window, and the adaptation inputs.
 */
data class LayoverContext(
    val arrivalUTC: Instant,
    /** Base offset in force at arrival. */
    val homeUTCOffsetMinutes: Int,
    /** Station offset in force at arrival. */
    val stationUTCOffsetMinutes: Int,
    /** The layover's own rest window, from arrival to the next briefing. */
    val legalRestWindowUTC: RestWindow,
    /** Signed whole time zones between base and station, station-minus-base
     *  (negative = westward). Time zones, never UTC hours. */
    val timeZonesCrossed: Int,
    /** Local midnights crossed, measured on the station clock. */
    val adaptationDays: Double,
)
