/*
 * Builds a summary of one grab from a Row, reading the id, source, grabbed_at and bytes columns by
 * name.
 */
package com.caldazo.core

data class RawGrabSummary(
    var id: String,
    var source: String,
    var grabbedAt: String,
    var bytes: Int,
) {
    companion object {
        fun fromRow(row: Row): RawGrabSummary = RawGrabSummary(
            id = row.string("id"),
            source = row.string("source"),
            grabbedAt = row.string("grabbed_at"),
            bytes = row.int("bytes"),
        )
    }
}
