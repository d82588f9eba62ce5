package com.caldazo.core

/** One side of the flight-record hero. */
data class FlightHeroSide(
    val code: String,
    /** Local wall-clock "HH:MM" for the side's airport, or "—" when no local time is known. */
    val local: String,
    /** Local calendar date as "Month Day" (e.g. "May 11"), or "" when no local date is known. */
    val date: String,
    /** UTC "HH:MMZ", or "—". */
    val utc: String,
) {
    /**
     * True when either clock is known; an empty date alone does not count.
     */
    val hasTime: Boolean get() = local != "—" || utc != "—"
}
