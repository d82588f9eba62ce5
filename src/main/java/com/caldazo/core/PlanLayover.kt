package com.caldazo.core

import java.time.Duration
import java.time.Instant

/// A stop at a station between arrival and the next report.
data class PlanLayover(
    val station: String,
    val arrivalUTC: Instant,            // when the crew are at the station
    val nextReportUTC: Instant,         // next report time
    val context: LayoverContext,
) {
    /**
     * Whole minutes, truncated: 4h59m59s gives 299, still a turnaround. Negative when the next
     * report precedes arrival.
     */
    val minutes: Int
        get() = Duration.between(arrivalUTC, nextReportUTC).seconds.toInt() / 60
    val durationText: String
        get() = planDurationText(minutes)
    val label: String
        get() = if (minutes < 300) "Turnaround" else "Layover"  // <5h = turnaround
}
