package com.caldazo.core

/** What [DutyEnrichmentService.enrich] resolved. */
sealed interface DutyEnrichmentOutcome {
    /** The page answered and the duty was upgraded; [crewCount] for the wording. */
    data class Upgraded(val crewCount: Int) : DutyEnrichmentOutcome

    /** The duty already shows both crew and a briefing — nothing to add. */
    data object NotNeeded : DutyEnrichmentOutcome

    /** The fetched page had no row for this company. */
    data object OwnerMissing : DutyEnrichmentOutcome

    /** The duty has no stored detail link, so there is no page to fetch. */
    data object NoDetailURL : DutyEnrichmentOutcome
}
