/*
 * Holds one change-log entry and maps a Row's columns onto it, leaving stable_id and run_id
 * nullable.
 */
package com.caldazo.core

data class ChangeLogRow(
    val id: Long,
    val at: String,
    val kind: ChangeKind,
    val stableID: String?,
    val title: String,
    val detail: String,
    val runID: String?,
) {
    companion object {
        /**
         * The !! throws a NullPointerException whenever ChangeKind.from returns null for the
         * stored kind text.
         */
        fun fromRow(row: Row): ChangeLogRow = ChangeLogRow(
            id = row.long("id"),
            at = row.string("at"),
            kind = ChangeKind.from(row.string("kind"))!!,
            stableID = row.stringOrNull("stable_id"),
            title = row.string("title"),
            detail = row.string("detail"),
            runID = row.stringOrNull("run_id"),
        )
    }
}
