/*
 * Each import attempt ends in one case; Saved counts the duties written and the planned duties
 * deleted.
 */
package com.caldazo.core

/** How one import attempt ended. */
sealed interface ImportOutcome {
    data class Saved(val committed: Int, val removed: Int) : ImportOutcome
    data class Stopped(val reason: String) : ImportOutcome
    data object Cancelled : ImportOutcome
    /**
     * Returned when reading a month hits a portal session timeout.
     */
    data class LogInAgain(val reason: String) : ImportOutcome
    data class NeedsReview(val presentation: ConfirmPresentation) : ImportOutcome
}
