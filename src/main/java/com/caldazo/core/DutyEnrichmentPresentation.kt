package com.caldazo.core

/** Pure presentation of a [DutyEnrichmentOutcome] — the closing-line policy; the UI holds
 *  no wording. */
object DutyEnrichmentPresentation {
    /** The line shown when the portal session has timed out; the next import can
     *  still fill the details in. */
    const val noSessionLine = "Missing details fill in at your next import."

    /** Whether the duty-detail page has anything to add: no crew count yet, or no
     *  briefing time. */
    fun isLacking(record: LogbookEntryRecord, crewCount: Int): Boolean =
        (record.briefingLocal.orEmpty()).trim().isEmpty() || crewCount == 0

    /** A successful fetch's closing line. */
    fun phase(outcome: DutyEnrichmentOutcome): DutyEnrichmentPhase =
        when (outcome) {
            is DutyEnrichmentOutcome.Upgraded,
            DutyEnrichmentOutcome.NotNeeded,
            DutyEnrichmentOutcome.NoDetailURL ->
                DutyEnrichmentPhase.Silent

            // The only outcome with a note: the page had no row for this company, so nothing was
            // written.
            DutyEnrichmentOutcome.OwnerMissing ->
                DutyEnrichmentPhase.Note(
                    "The duty page did not match this duty, so nothing was changed.",
                )
        }

    /** Maps the errors [DutyEnrichmentService.enrich] throws. */
    fun phase(error: Throwable): DutyEnrichmentPhase =
        when {
            // A timed-out session is a note, not a failure; the next import can still fill the
            // details in.
            error is PortalGrabError && error == PortalGrabError.SessionTimeout ->
                DutyEnrichmentPhase.Note(noSessionLine)
            // Parse errors show their own message; others fall back to toString when the message
            // is null.
            error is ScheduleParseError ->
                DutyEnrichmentPhase.Failure(error.message)
            else ->
                DutyEnrichmentPhase.Failure(error.message ?: error.toString())
        }
}
