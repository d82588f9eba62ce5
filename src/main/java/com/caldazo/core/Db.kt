/*
 * Wraps one SQLite connection and runs every public call under one reentrant lock, so a method
 * that calls another on the same thread re-enters instead of blocking. Each call prepares its
 * statement, binds arguments through bind, and closes the statement with use before returning.
 * transaction nests through savepoints counted by depth. open turns foreign keys on before
 * returning the instance.
 */
package com.caldazo.core

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Thread-safe wrapper around a bundled SQLite connection; [open] opens a database file.
 */
class Db private constructor(private val conn: SQLiteConnection) : AutoCloseable {
    private val lock = ReentrantLock()
    /**
     * This is the nesting level of transaction, and 0 means no transaction is open.
     */
    private var depth = 0
    private var closed = false

    fun execute(sql: String, vararg args: Any?): Boolean = lock.withLock {
        check(!closed) { "Db is closed" }
        conn.prepare(sql).use { st ->
            if (args.isNotEmpty()) bind(st, args)
            // This returns true only when the statement yields a row, so plain writes return
            // false.
            st.step()
        }
    }

    fun executeScript(script: String): Unit = lock.withLock {
        // The script is split at every semicolon, and each non-blank piece runs as a separate
        // statement.
        script.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { execute(it) }
    }

    fun <T> query(sql: String, vararg args: Any?, map: (Row) -> T): List<T> = lock.withLock {
        check(!closed) { "Db is closed" }
        conn.prepare(sql).use { st ->
            bind(st, args)
            val row = Row(st)
            buildList { while (st.step()) add(map(row)) }
        }
    }

    fun <T> queryOne(sql: String, vararg args: Any?, map: (Row) -> T): T? = lock.withLock {
        check(!closed) { "Db is closed" }
        conn.prepare(sql).use { st ->
            bind(st, args)
            if (st.step()) map(Row(st)) else null
        }
    }

    fun longOrNull(sql: String, vararg args: Any?): Long? =
        queryOne(sql, *args) { if (it.isNull(0)) null else it.long(0) }
    fun stringOrNull(sql: String, vararg args: Any?): String? =
        queryOne(sql, *args) { if (it.isNull(0)) null else it.string(0) }

    /**
     * A matching table yields 1, and no match makes queryOne return null.
     */
    fun tableExists(name: String): Boolean =
        queryOne("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", name) { it.long(0) } != null

    fun columns(table: String): List<String> =
        query("SELECT name FROM pragma_table_info(?)", table) { it.string("name") }

    /**
     * This reports the rows changed by this connection's most recent INSERT, UPDATE or DELETE, so
     * read it before the next write.
     */
    val changes: Int
        get() = lock.withLock {
            queryRaw("SELECT changes()") { it.getLong(0).toInt() }.first()
        }
    val lastInsertRowId: Long
        get() = lock.withLock {
            queryRaw("SELECT last_insert_rowid()") { it.getLong(0) }.first()
        }

    fun <T> transaction(block: (Db) -> T): T = lock.withLock {
        check(!closed) { "Db is closed" }
        val outer = depth == 0
        val sp = "sp_$depth"
        // The outer call runs BEGIN IMMEDIATE and raises depth to 1, and a nested call then opens
        // savepoint sp_1 and raises depth to 2.
        execute(if (outer) "BEGIN IMMEDIATE" else "SAVEPOINT $sp")
        depth++
        try {
            val out = block(this)
            execute(if (outer) "COMMIT" else "RELEASE $sp")
            // Lowered only after COMMIT or RELEASE, so when either fails the catch lowers it once.
            depth--
            out
        } catch (e: Throwable) {
            depth--
            if (outer) runCatching { execute("ROLLBACK") }
            else { runCatching { execute("ROLLBACK TO $sp") }; runCatching { execute("RELEASE $sp") } }
            throw e
        }
    }

    /** Runs [block] while holding the connection lock. */
    fun <T> read(block: (Db) -> T): T = lock.withLock { block(this) }

    fun backup(to: File): Boolean = lock.withLock {
        // VACUUM INTO will not write over an existing non-empty file, so any old copy is removed
        // first.
        if (to.exists()) to.delete()
        execute("VACUUM INTO ?", to.path)
        // VACUUM yields no row, so success is the copy being there.
        to.exists()
    }

    /** SQLite's foreign-key enforcement is connection-global; keep it off only for [block] and
     * restore it immediately after. Not allowed inside a transaction, where foreign_keys cannot change.
     */
    fun <T> withForeignKeysOff(block: () -> T): T = lock.withLock {
        check(depth == 0) { "foreign_keys cannot change inside a transaction" }
        execute("PRAGMA foreign_keys = OFF")
        try { block() } finally { execute("PRAGMA foreign_keys = ON") }
    }

    override fun close() = lock.withLock {
        // Later calls to close do nothing, and execute, query and transaction then fail their
        // closed check.
        if (!closed) { closed = true; conn.close() }
    }

    // --- internals ---
    private fun <T> queryRaw(sql: String, map: (SQLiteStatement) -> T): List<T> {
        // This takes no lock and binds no arguments, and both getters call it while already
        // holding the lock.
        return conn.prepare(sql).use { st ->
            buildList { while (st.step()) add(map(st)) }
        }
    }

    private fun bind(st: SQLiteStatement, args: Array<out Any?>) {
        args.forEachIndexed { index, v ->
            val i = index + 1
            when (v) {
                // Parameter indexes start at 1. Int and Long bind as integers, Float as a double,
                // and Boolean as 1 or 0, while any other type throws.
                null -> st.bindNull(i)
                is String -> st.bindText(i, v)
                is Int -> st.bindLong(i, v.toLong())
                is Long -> st.bindLong(i, v)
                is Double -> st.bindDouble(i, v)
                is Float -> st.bindDouble(i, v.toDouble())
                is Boolean -> st.bindLong(i, if (v) 1L else 0L)
                is ByteArray -> st.bindBlob(i, v)
                else -> throw IllegalArgumentException("unsupported SQL argument ${v::class}")
            }
        }
    }

    companion object {
        fun open(path: String): Db {
            val conn = BundledSQLiteDriver().open(path)
            val db = Db(conn)
            // Foreign-key enforcement is a per-connection setting, so every opened Db starts with
            // it on.
            db.execute("PRAGMA foreign_keys = ON")
            return db
        }
        fun open(file: File): Db = open(file.path)
    }
}
