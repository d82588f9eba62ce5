package com.caldazo.core

/** A duty time as the main card shows it: the local rendering, its UTC reference, the zone
 *  label and a day-offset marker. */
data class PlanCardTime(
    /** The local rendering of the time. */
    val local: String,
    /** The UTC rendering of the same time. */
    val utc: String,
    /** The zone label of the local rendering. */
    val zone: String,
    /** Calendar day marker relative to the reference date. */
    val dayOffset: String,
)
