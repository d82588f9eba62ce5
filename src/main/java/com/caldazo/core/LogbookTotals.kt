package com.caldazo.core

/**
 * Totals across a list of logbook entries.
 */
data class LogbookTotals(
    /** Total number of entries in the set. */
    var entryCount: Int,
    /** Sum of loggable minutes across the entries. */
    var loggedFlightMin: Int,
    /** Count per duty type. */
    var confirmedCount: Int,
    var flownCount: Int,
    var plannedCount: Int,
)
