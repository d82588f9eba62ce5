package com.caldazo.core

/**
 * Time-of-day as minutes past midnight (0..1439).
 */
class TimeOfDay(minutes: Int) {

    // Normalize into 0..1439, also for negative values.
    val minutes: Int = (minutes % 1440 + 1440) % 1440

    /**
     * Compares normalized minutes, so TimeOfDay(-60) equals TimeOfDay(1380).
     */
    override fun equals(other: Any?): Boolean = other is TimeOfDay && other.minutes == minutes

    override fun hashCode(): Int = minutes

    override fun toString(): String = "TimeOfDay(minutes=$minutes)"
}
