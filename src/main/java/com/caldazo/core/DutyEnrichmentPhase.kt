package com.caldazo.core

/** How a duty-page fetch closes: quietly, with a note, or with a failure. */
sealed interface DutyEnrichmentPhase {
    data object Silent : DutyEnrichmentPhase
    data class Note(val text: String) : DutyEnrichmentPhase
    data class Failure(val text: String) : DutyEnrichmentPhase
}
