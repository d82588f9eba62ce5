package com.caldazo.core

/** One duty entry listed in [SharedDuties]. */
data class SharedDuty(
    val key: LogbookEntryKey,
    val kind: DutyKind,
    val label: String,
    val route: String,
    val position: String,
    val isCurrent: Boolean
)
