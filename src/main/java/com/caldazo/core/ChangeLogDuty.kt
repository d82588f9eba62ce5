package com.caldazo.core

/** A duty's change-log entry: its kind, title and change lines. */
data class ChangeLogDuty(
    val id: Long,
    val stableID: String?,
    val kind: ChangeKind,
    val title: String,
    val changes: List<String>,
)
