package com.caldazo.core

/**
 * One text line a calendar day cell paints, with its own tint.
 */
data class PlanDayItem(
    /** Display text of the item. */
    var label: String,
    /** The item's tint. */
    var kind: PlanDutyKind,
    /** Logbook entry identity the item points at, if any. */
    var key: LogbookEntryKey? = null,
    /** Whether the item can be picked for logging. */
    var loggable: Boolean = false,
    /** Whether the item continues a trip shown elsewhere. */
    var continuation: Boolean = false,
)
