package com.caldazo.core

/** One change-log line — either a plain event (`runID == null`) or an import line (`runID != null`).
 *  Large import roll-ups (≥4 `added` / `hours` rows from one import) are already collapsed into a single
 *  summary line — pure derivation of [ChangeLogRow]s, no schema. */
data class ChangeLogLine(
    val id: Long,
    val at: String,
    val kind: ChangeKind,
    val stableID: String?,
    val title: String,
    val detail: String,
    val runID: String?,
) {
    /** Stable identity for a line's collapsed/expanded state — the import-run id when present, else a
     *  synthetic per-row key so a plain event's row toggles only its own (unique) id. */
    val runKey: String get() = runID ?: "row-$id"
}
