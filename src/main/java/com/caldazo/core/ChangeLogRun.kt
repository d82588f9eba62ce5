/*
 * Holds one change-log run with its import flag, summary, span and duties.
 */
package com.caldazo.core

data class ChangeLogRun(
    val id: String,
    val isImport: Boolean,
    val at: String,
    val summary: String,
    val span: String,
    val duties: List<ChangeLogDuty>,
)
