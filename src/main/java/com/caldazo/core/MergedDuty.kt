package com.caldazo.core

/**
 * A schedule duty's logbook entry paired with its crew cards, if any.
 */
data class MergedDuty(
    var entry: ScheduleLogbookEntry,
    /** Crew cards for the duty, or null when none are attached. */
    var crew: List<CrewCard>? = null,
)
