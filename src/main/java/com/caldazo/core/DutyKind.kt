package com.caldazo.core

/**
 * Classifies duty entries for logbook treatment.
 */
sealed interface DutyKind {
    /** Flight duty. */
    data object Flight : DutyKind

    /** Deadhead flight. */
    data object Deadhead : DutyKind

    /** Stand-by/reserve duty. */
    data object Standby : DutyKind

    /** Day off. */
    data object DayOff : DutyKind

    /** Simulator session. */
    data object Sim : DutyKind

    /** Ground duty without flying. */
    data object Ground : DutyKind

    /** Leave. */
    data object Leave : DutyKind

    /**
     * The raw text is kept here, but `dutyTypeString` gives "OTHER" for every `Other`, so parsing
     * that string back yields `Other("OTHER")` rather than the original value.
     */
    data class Other(val raw: String) : DutyKind

    val dutyTypeString: String
        get() = when (this) {
            Flight -> "FLIGHT"
            // Parsing "FLIGHT" always gives `Flight`, so a `Deadhead` comes back as `Flight` after
            // a round trip through this string.
            Deadhead -> "FLIGHT" // deadheads are stored as flights
            Standby -> "STANDBY"
            DayOff -> "DAYOFF"
            Sim -> "SIM"
            Ground -> "GROUND"
            Leave -> "LEAVE"
            is Other -> "OTHER"
        }

    val isFlightType: Boolean get() = this == Flight || this == Deadhead

    companion object {
        /** Wire values of every kind. */
        internal val allWireValues: List<String> = listOf(
            "flight", "deadhead", "standby", "dayOff",
            "sim", "ground", "leave", "other"
        )

        /** Parses a `dutyTypeString` value; unknown values become [Other]. */
        operator fun invoke(dutyType: String): DutyKind = when (dutyType) {
            "FLIGHT" -> Flight
            "STANDBY" -> Standby
            "DAYOFF" -> DayOff
            "SIM" -> Sim
            "GROUND" -> Ground
            "LEAVE" -> Leave
            else -> Other(dutyType)
        }

        /** Maps a wire value back to its kind; unknown values become [Other]. */
        internal fun kindFromWire(raw: String) = when (raw) {
            "flight" -> Flight
            "deadhead" -> Deadhead
            "standby" -> Standby
            "dayOff" -> DayOff
            "sim" -> Sim
            "ground" -> Ground
            "leave" -> Leave
            else -> Other(raw)
        }

        /** Maps a duty code (case-insensitive) to its kind; codes containing
         * `SIM` are simulator sessions, codes starting with the word `AGM` are
         * ground duty, and anything else unknown becomes [Other]. */
        internal fun kindForCode(code: String): DutyKind = when (code.uppercase()) {
            "SBU", "SBY", "SBW" -> Standby
            "DO", "BDO" -> DayOff
            "NL", "AL" -> Leave
            "LO", "ELN" -> Ground
            else -> when {
                // The SIM test runs first and matches anywhere in the code, so "AGM SIM" becomes
                // `Sim`.
                code.uppercase().contains("SIM") -> Sim
                // Only the first space-separated word counts: "AGM RECURRENT" is ground duty, but
                // "AGM2" falls through to `Other` with its original casing.
                code.uppercase().split(" ").first() == "AGM" -> Ground
                else -> Other(code)
            }
        }
    }
}
