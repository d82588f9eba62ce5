package com.caldazo.core

/**
 * Crew bus entry: departure time, route with stops, and the flight numbers it serves.
 */
data class CrewBus(
    val id: Int,
    val time: String,
    val from: String,
    val to: String,
    val stops: List<String>,
    val flights: List<String>,
    val remark: String,
    val carNo: String?,
    val mapURL: String?
) {
    val isCrewBus: Boolean get() = flights.isNotEmpty()

    /** True when [flightNo] has the same normalized key as one of this bus's flights. */
    fun serves(flightNo: String): Boolean {
        val key = flightKey(flightNo)
        // An empty key, from blank input or an all-zero number, never matches any bus.
        if (key.isEmpty() || flights.isEmpty()) return false
        return flights.any { flightKey(it) == key }
    }

    companion object {
        /**
         * Normalized flight key: trimmed and upper-cased; when the part after an optional
         * "BR" prefix is all digits, that part without leading zeros.
         */
        internal fun flightKey(s: String): String {
            val t = s.trim { it == ' ' || it == '\t' || Character.isSpaceChar(it) }.uppercase()
            // Dropping "BR" gives "BR012", "012" and "12" the same key, "12".
            val digits = if (t.startsWith("BR")) t.drop(2) else t
            // When the rest is empty or fails isNumber, the trimmed text is kept with "BR".
            if (digits.isEmpty() || !digits.all { isNumber(it) }) return t
            var out = digits
            while (out.isNotEmpty() && out[0] == '0') out = out.drop(1)
            return out
        }
    }
}
