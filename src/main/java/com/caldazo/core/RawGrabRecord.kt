/*
 * Maps a raw_grab row to strings through fromRow, reading url as nullable and the other four
 * columns as required.
 */
package com.caldazo.core

/**
 * `raw_grab` 表的行投影，各列以字符串保存，`url` 可为空。
 */
data class RawGrabRecord(var id: String, var grabbedAt: String, var source: String, var url: String?, var html: String) {
	companion object {
		const val databaseTableName = "raw_grab"

		fun fromRow(row: Row): RawGrabRecord =
			RawGrabRecord(
				id = row.string("id"),
				grabbedAt = row.string("grabbed_at"),
				source = row.string("source"),
				url = row.stringOrNull("url"),
				html = row.string("html"),
			)
	}
}
