package com.caldazo.core

// Builds and parses identifier used to look up logbook entries.

/** Stable identifier for a duty. */
data class LogbookEntryKey(
    var flightNo: String,
    var localDepDate: String,
    var depAirport: String
) {
    /** String form suitable for use as a lookup key. */
    val stableID: String
        get() = "$flightNo|$localDepDate|$depAirport"

    companion object {
        /** Parses a [stableID] back into a key. Returns null if malformed. */
        fun fromStableID(stableID: String): LogbookEntryKey? {
            val parts = stableID.split("|")
            // A field containing "|" splits into more than three parts, so that key does not
            // round-trip and parses to null.
            if (parts.size != 3) return null
            return LogbookEntryKey(parts[0], parts[1], parts[2])
        }
    }
}
