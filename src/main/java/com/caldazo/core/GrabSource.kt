package com.caldazo.core

/** Which portal page an escrowed grab came from; [rawValue] is stored in raw_grab.source and
 *  in escrow file names. */
enum class GrabSource(val rawValue: String) {
    scheduleGrid("SCHEDULE_GRID"),
    flightDetail("FLIGHT_DETAIL"),
    dutySummary("DUTY_SUMMARY"),
    icsImport("ICS_IMPORT"),
    confirmDuty("CONFIRM_DUTY"),
    crewLogHours("CREW_LOG_HOURS"),
}
