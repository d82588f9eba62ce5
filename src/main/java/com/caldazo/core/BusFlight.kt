package com.caldazo.core

/** The minimal planned-leg shape needed to derive bus windows. */
data class BusFlight(
    val flightNo: String,
    val depAirport: String,
    val depLocal: String?,
    val arrAirport: String?,
    val arrLocal: String?,
) {
    /**
     * Builds a leg from a duty, taking the arrival airport from destIATA; local times may stay
     * null.
     */
    constructor(duty: PlanDuty) : this(
        flightNo = duty.flightNo,
        depAirport = duty.depAirport,
        depLocal = duty.depLocal,
        arrAirport = duty.destIATA,
        arrLocal = duty.arrLocal,
    )
}
