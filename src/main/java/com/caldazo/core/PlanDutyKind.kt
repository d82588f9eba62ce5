package com.caldazo.core

/**
 * The canonical classification of a raw `dutyType` literal.
 */
enum class PlanDutyKind(val rawValue: Int) {
    dayoff(0), leave(1), unknown(2), standby(3), ground(4), sim(5), flight(6);

    companion object {
        /**
         * Returns null for a raw value that no entry carries.
         */
        fun from(raw: Int): PlanDutyKind? = entries.firstOrNull { it.rawValue == raw }
    }
}
