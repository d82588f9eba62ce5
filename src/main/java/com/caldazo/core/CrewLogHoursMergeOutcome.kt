package com.caldazo.core

/**
 * The outcome of merging Crew Log Hours into a refresh. [logMessage] is derived from
 * it exhaustively (`when` has no `else`, and this is a sealed type).
 */
sealed interface CrewLogHoursMergeOutcome {

    /** Visit completed and yielded at least one matched row. */
    data class Matched(val count: Int) : CrewLogHoursMergeOutcome

    /** Visit completed and had no matching rows. */
    data object NoData : CrewLogHoursMergeOutcome

    /** Navigation/fetch threw — the visit could not be attempted. */
    data object FetchFailed : CrewLogHoursMergeOutcome

    /**
     * Visit completed but pages that FAILED to parse mean rows may be missing rather
     * than genuinely absent. [matched] is the count found from the PAGES THAT PARSED.
     */
    data class ParseFailed(val failedPages: Int, val matched: Int) : CrewLogHoursMergeOutcome

    /**
     * The refresh-log sentence for this outcome, or `null` when the outcome needs none.
     */
    val logMessage: String?
        get() = when (this) {
            // Only the failure variants produce a log sentence.
            NoData -> null
            is Matched -> null
            FetchFailed ->
                "Crew Log Hours fetch/navigation failed this refresh — schedule commit kept, no official hours applied"
            is ParseFailed ->
                "Crew Log Hours parse failed on $failedPages page(s) this refresh — official hours may be missing ($matched matched from readable pages)"
        }

    companion object {
        /**
         * Map the raw signals to the variant. Fetch failure dominates (nothing was
         * read), then any per-page parse failure, then a positive match count; a plain 0
         * is [NoData].
         */
        fun classify(
            fetchThrew: Boolean,
            parseFailedPages: Int = 0,
            matchedCount: Int,
        ): CrewLogHoursMergeOutcome = when {
            // Checked first: when the fetch threw, any counts passed are ignored, e.g.
            // classify(true, 2, 5) gives FetchFailed.
            fetchThrew -> FetchFailed
            // Keeps matchedCount even when it is 0, so a partial read is never reported as NoData.
            parseFailedPages > 0 -> ParseFailed(parseFailedPages, matchedCount)
            // Zero or a negative count both fall through to NoData.
            matchedCount > 0 -> Matched(matchedCount)
            else -> NoData
        }
    }
}
