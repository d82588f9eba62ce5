/*
 * Maps stored status strings to display states and derives a state from a flight's departure date
 * and logged time.
 */
package com.caldazo.core

import java.time.Instant
import java.time.ZoneId

enum class DisplayStatus(val rawValue: String) {
    planned("PLANNED"), needInput("NEED INPUT"), done("DONE");
    companion object {
        fun from(raw: String): DisplayStatus? = entries.firstOrNull { it.rawValue == raw }
        /**
         * Dates are compared as strings, so localDepDate must use ISO yyyy-MM-dd. Any logged
         * minutes value, even 0, gives done, and a departure on or before today gives needInput.
         */
        fun derive(localDepDate: String, loggedFlightMin: Int?, today: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): DisplayStatus =
            if (loggedFlightMin != null) done
            else if (localDepDate <= today.atZone(zone).toLocalDate().toString()) needInput
            else planned
    }
}
