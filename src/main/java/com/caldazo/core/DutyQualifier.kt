package com.caldazo.core

/**
 * Qualifier shown in the flight-number slot of a duty row.
 */
sealed interface DutyQualifier {
    data object Opr : DutyQualifier
    data object Pnc : DutyQualifier
    data object Sny : DutyQualifier
    data object Dh : DutyQualifier
    /**
     * Unknown codes keep their original casing, while known ones normalise to upper case, so "opr"
     * reads back as "OPR". Unknown codes count as loggable.
     */
    data class Other(val raw: String) : DutyQualifier

    /** Original code text */
    val rawText: String
        get() = when (this) {
            Opr -> "OPR"
            Pnc -> "PNC"
            Sny -> "SNY"
            Dh -> "DH"
            is Other -> raw
        }

    /** Whether entries with this qualifier are logged. */
    val isLoggable: Boolean
        get() = this != Pnc && this != Sny && this != Dh

    companion object {
        /** Parses a code case-insensitively. Empty input yields `Other("")`. */
        operator fun invoke(raw: String): DutyQualifier = when (raw.uppercase()) {
            "OPR" -> Opr
            "PNC" -> Pnc
            "SNY" -> Sny
            "DH" -> Dh
            else -> Other(raw)
        }

        /**
         * Parses the `duty_entries.qualifier` database column; `null` stays `null`.
         */
        fun fromDatabaseValue(raw: String?): DutyQualifier? = raw?.let(::invoke)
    }
}
