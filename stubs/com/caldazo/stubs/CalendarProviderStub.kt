/*
 * Stand-in for the device's calendar (CalendarContract's provider), which is part of the Android
 * host and which Robolectric doesn't have. It keeps Calendars, Events and ExtendedProperties rows
 * in memory and answers the queries, inserts, updates, deletes and applyBatch that the Export
 * tab's calendar code makes. Registered by the tests and by the start command.
 */
package com.caldazo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

class CalendarProviderStub : ContentProvider() {
    private val tables = mapOf(
        "calendars" to mutableListOf<MutableMap<String, Any?>>(),
        "events" to mutableListOf(),
        "extendedproperties" to mutableListOf(),
    )
    private var nextID = 1L

    override fun onCreate() = true

    private fun rows(uri: Uri) = tables.getValue(uri.pathSegments[0])

    private fun matches(uri: Uri, selection: String?, args: Array<out String>?): (Map<String, Any?>) -> Boolean {
        val id = uri.pathSegments.getOrNull(1)?.toLong()
        val arguments = args.orEmpty().iterator()
        // Terms like "col = ?", "col >= ?", "col < ?" or "col = 0", joined with AND.
        val terms = selection?.split(" AND ")?.map { term ->
            val (column, op, value) = term.trim().split(Regex("\\s+"), limit = 3)
            Triple(column, op, if (value == "?") arguments.next() else value)
        }.orEmpty()
        return { row ->
            (id == null || row[CalendarContract.Calendars._ID] == id) && terms.all { (column, op, value) ->
                val cell = row[column]?.toString()
                val c = cell?.toDoubleOrNull()
                val v = value.toDoubleOrNull()
                val order = if (c != null && v != null) c.compareTo(v) else (cell ?: "").compareTo(value)
                when (op) { "=" -> order == 0; ">=" -> order >= 0; "<" -> order < 0; else -> error("unsupported $op") }
            }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val found = rows(uri).filter(matches(uri, selection, args))
        val columns = projection ?: found.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextID++
        val row = mutableMapOf<String, Any?>(CalendarContract.Calendars._ID to id, CalendarContract.Events.DELETED to 0)
        values?.keySet()?.forEach { row[it] = values.get(it) }
        rows(uri) += row
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val found = rows(uri).filter(matches(uri, selection, args))
        found.forEach { row -> values?.keySet()?.forEach { row[it] = values.get(it) } }
        return found.size
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val found = rows(uri).filter(matches(uri, selection, args))
        rows(uri).removeAll(found)
        return found.size
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        /** Registers the stand-in for the calendar authority and returns it. */
        fun register(): CalendarProviderStub =
            Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
    }
}
