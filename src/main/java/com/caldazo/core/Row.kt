/*
 * Reads typed values from the current row of an SQLite statement, by column name or position. Name
 * lookups go through a name-to-position map built once, and the OrNull variants check for SQL NULL
 * before reading.
 */
package com.caldazo.core

import androidx.sqlite.SQLiteStatement

/** A lightweight column accessor over one result row of the compiled statement. */
class Row(private val st: SQLiteStatement) {
    /**
     * Built on the first name lookup; if two columns share a name, the later position wins because
     * put overwrites.
     */
    private val index: Map<String, Int> by lazy {
        buildMap { st.getColumnNames().forEachIndexed { i, name -> put(name, i) } }
    }

    /**
     * An unknown name throws rather than returning a sentinel position.
     */
    private fun columnIndex(name: String): Int =
        index[name] ?: throw IllegalArgumentException("no column '$name'")

    fun hasColumn(name: String): Boolean = index.containsKey(name)

    fun isNull(name: String): Boolean = st.isNull(columnIndex(name))
    fun isNull(col: Int): Boolean = st.isNull(col)

    fun string(name: String): String = st.getText(columnIndex(name))
    fun string(col: Int): String = st.getText(col)
    fun stringOrNull(name: String): String? {
        val i = columnIndex(name); return if (st.isNull(i)) null else st.getText(i)
    }

    fun long(name: String): Long = st.getLong(columnIndex(name))
    fun long(col: Int): Long = st.getLong(col)
    fun longOrNull(name: String): Long? {
        val i = columnIndex(name); return if (st.isNull(i)) null else st.getLong(i)
    }

    /**
     * toInt truncates the 64-bit value, so numbers outside Int range wrap instead of failing.
     */
    fun int(name: String): Int = long(name).toInt()
    fun intOrNull(name: String): Int? = longOrNull(name)?.toInt()

    fun double(name: String): Double = st.getDouble(columnIndex(name))
    fun doubleOrNull(name: String): Double? {
        val i = columnIndex(name); return if (st.isNull(i)) null else st.getDouble(i)
    }

    /**
     * Any nonzero integer reads as true.
     */
    fun bool(name: String): Boolean = long(name) != 0L
    fun boolOrNull(name: String): Boolean? = longOrNull(name)?.let { it != 0L }
}
