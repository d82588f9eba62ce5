package com.caldazo.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Holder for the app's database queue. [restore] closes the live queue
 * before swapping the database file and reopens it afterwards.
 */
class AppDB(private val databaseFile: File) {
    /** Bumped after every successful restore swap, so consumers can tell
        that [queue] now points at a new database. Snapshot state, so screens keyed on it reload. */
    var generation by mutableIntStateOf(0)
        private set

    @Volatile
    var queue: Db = AppDatabase.makeQueue(databaseFile)
        private set

    sealed interface RestoreOutcome {
        data class Restored(val dutyCount: Int) : RestoreOutcome
        /** The restore itself succeeded, but the PII strip afterwards failed,
            so the data was not purged. */
        data class RestoredCleanupFailed(val dutyCount: Int, val message: String) : RestoreOutcome
    }

    /** The snapshot is staged and validated before the live queue is closed,
        so a backup rejected by [AppDatabase.validateBackup] leaves the live
        database untouched. After a successful swap the PII strip runs; if it
        fails, [RestoreOutcome.RestoredCleanupFailed] is returned instead of
        [RestoreOutcome.Restored]. */
    fun restore(fromBackup: File): RestoreOutcome =
        restore(fromBackup, replace = { live, staging -> staging.copyTo(live, overwrite = true); staging.delete() }, strip = PIIStrip::purgeRawGrabRows)

    /** Test seam. [replace] moves the staged file over the live database;
        [strip] is the PII strip run after the swap. */
    internal fun restore(
        fromBackup: File,
        replace: (live: File, staging: File) -> Unit,
        strip: (Db) -> Int,
    ): RestoreOutcome {
        val live = databaseFile
        val staging = File(live.parentFile, "restore-staging.sqlite")
        // Removes a staging file left by an earlier interrupted restore before copying.
        staging.delete()
        try {
            // Stage the snapshot first and validate it before touching the live database.
            fromBackup.copyTo(staging, overwrite = true)
            val dutyCount = AppDatabase.validateBackup(staging)

            // Close the live queue, swap, clear the sidecar files, reopen.
            queue.close()
            // The live queue is already closed here, so any failure must attempt a reopen before
            // rethrowing.
            try {
                replace(live, staging)
                // Leftover WAL, SHM or journal files belong to the old database and could
                // otherwise be applied to the swapped-in file.
                listOf("-wal", "-shm", "-journal").forEach { File(live.path + it).delete() }
                queue = AppDatabase.makeQueue(live)
            } catch (err: Throwable) {
                // Best-effort reopen before rethrowing; if that also fails,
                // the closed queue stays in place.
                runCatching { AppDatabase.makeQueue(live) }.getOrNull()?.let { queue = it }
                throw err
            }

            // Reached only after the reopen succeeded; a failed swap rethrows first, leaving
            // generation unchanged.
            generation += 1

            // The swap already left a usable live database. A failing strip is
            // reported as RestoredCleanupFailed rather than a clean Restored.
            try {
                queue.transaction { strip(it) }
                return RestoreOutcome.Restored(dutyCount)
            } catch (e: Exception) {
                // Only Exception is caught; an Error still propagates even though the swap already
                // happened.
                return RestoreOutcome.RestoredCleanupFailed(dutyCount, e.message ?: e.toString())
            }
        } finally {
            // Runs on every path, including a rejected backup; after the default replace it finds
            // nothing to delete.
            staging.delete()
        }
    }
}
