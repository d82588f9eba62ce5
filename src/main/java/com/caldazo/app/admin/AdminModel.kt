/*
 * Backs an admin screen for the local logbook database: it loads summary counts, deletes saved
 * page copies or all data, and writes and restores database backups. Every operation is a suspend
 * function that does its database and file work on Dispatchers.IO and then sets observable Compose
 * state. Results and errors become user-facing text in dataStatus or loadError rather than thrown
 * exceptions. Each operation that changes data calls load() at its end so the counts match the new
 * contents.
 */
package com.caldazo.app.admin

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caldazo.core.AdminStats
import com.caldazo.core.AppDB
import com.caldazo.core.AppDatabase
import com.caldazo.core.ChangeLogPresentation
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.RawGrabStore
import java.io.File
import java.io.IOException
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdminModel(
    private val appDB: AppDB,
    private val filesDir: File,
    private val cacheDir: File,
) {
    /**
     * Compose state with private setters, so only this class changes it and observers recompose
     * when load() assigns it.
     */
    var dutyCount by mutableIntStateOf(0)
        private set
    var monthCoverage by mutableStateOf("—")
        private set
    var dbBytes by mutableIntStateOf(0)
        private set
    var escrowCount by mutableIntStateOf(0)
        private set
    var lastImportAt by mutableStateOf<String?>(null)
        private set
    var loadError by mutableStateOf<String?>(null)
        private set
    /**
     * Unlike the other fields this setter is public, so callers can also set or clear the status
     * message.
     */
    var dataStatus by mutableStateOf<String?>(null)

    suspend fun load() {
        try {
            // The whole snapshot is read off the main thread, and the state fields are assigned
            // only after it finishes. A failure partway leaves every field at its previous value.
            val snap = withContext(Dispatchers.IO) {
                val queue = appDB.queue
                val entries = queue.read { LogbookEntryRepository.fetchLogbookEntries(it) }
                val months = entries.map { it.localDepDate }
                // Shows "—" when monthRange yields null.
                val coverage = AdminStats.monthRange(months) ?: "—"
                val escrow = queue.read { LogbookEntryRepository.fetchRawGrabSummaries(it) }
                val lastImport = queue.read { LogbookEntryRepository.fetchLastImport(it) }
                // The on-disk size of the database file in bytes, converted from Long to Int.
                val bytes = AppDatabase.defaultDatabaseURL(filesDir).length().toInt()
                Snapshot(entries.size, coverage, escrow.size, lastImport, bytes)
            }
            dutyCount = snap.duties
            monthCoverage = snap.coverage
            escrowCount = snap.escrow
            lastImportAt = snap.lastImport
            dbBytes = snap.bytes
            loadError = null
        } catch (e: Exception) {
            Log.e("CaldaZo", "admin load failed", e)
            // The counters keep their last good values, and only loadError reports the failure.
            loadError = "Failed to load local data: ${e.message ?: e}"
        }
    }

    suspend fun purgeEscrow() {
        dataStatus = try {
            val (rows, files) = withContext(Dispatchers.IO) {
                val n = appDB.queue.transaction { LogbookEntryRepository.purgeRawGrabs(it) }
                // Pairs the deleted row count with the deleted file count. For example, rows=1 and
                // files=3 give "Deleted 1 saved page copy and 3 page files."
                n to RawGrabStore.purgeEscrowFiles()
            }
            "Deleted $rows saved page cop${if (rows == 1) "y" else "ies"} and " +
                "$files page file${if (files == 1) "" else "s"}."
        } catch (e: Exception) {
            Log.e("CaldaZo", "delete page copies failed", e)
            "Deleting failed: ${e.message ?: e}"
        }
        // Runs whether the purge succeeded or failed, so the counts show what actually remains.
        load()
    }

    /**
     * Writes a backup copy of the local database into the share dir and
     * returns it, or null on failure. Clears older backups from the share
     * dir first.
     */
    suspend fun backup(): File? {
        return try {
            val file = withContext(Dispatchers.IO) {
                val shareDir = File(cacheDir, "share")
                // listFiles returns null when the share directory does not exist, and the safe
                // calls then skip cleanup.
                shareDir.listFiles()
                    ?.filter { it.name.startsWith("CaldaZo-backup-") }
                    ?.forEach { it.delete() }
                AppDatabase.makeBackup(appDB.queue, shareDir)
            }
            // A successful backup clears any earlier status message.
            dataStatus = null
            file
        } catch (e: Exception) {
            Log.e("CaldaZo", "backup failed", e)
            dataStatus = "Backup failed: ${e.message ?: e}"
            null
        }
    }

    /**
     * Copy the picked document into app cache and restore from it. The temp
     * file is removed afterwards.
     */
    suspend fun restoreFrom(uri: Uri, resolver: ContentResolver) {
        // A fixed name, so each restore overwrites the same cache file.
        val tmp = File(cacheDir, "restore-incoming.sqlite")
        try {
            withContext(Dispatchers.IO) {
                val input = resolver.openInputStream(uri)
                    ?: throw IOException("the file could not be opened")
                input.use { ins -> tmp.outputStream().use { out -> ins.copyTo(out) } }
            }
        } catch (e: Exception) {
            Log.e("CaldaZo", "restore: cannot read picked file", e)
            dataStatus = "Couldn't open file: ${e.message ?: e}"
            // Removes a partial copy and returns early, so no restore is tried on an incomplete
            // file.
            tmp.delete()
            return
        }
        try {
            restore(tmp)
        } finally {
            tmp.delete()
        }
    }

    suspend fun restore(file: File) {
        dataStatus = try {
            val outcome = withContext(Dispatchers.IO) { appDB.restore(file) }
            when (outcome) {
                is AppDB.RestoreOutcome.Restored ->
                    "Restored ${duties(outcome.dutyCount)} from backup."
                is AppDB.RestoreOutcome.RestoredCleanupFailed -> {
                    Log.e("CaldaZo",
                        "restore: crew-PII strip failed after swap: ${outcome.message}")
                    "Restored ${duties(outcome.dutyCount)} from backup, " +
                        "but cleanup failed."
                }
            }
        } catch (e: AppDatabase.ValidationError) {
            // This handler must come before the general Exception handler, or it would never be
            // reached.
            Log.e("CaldaZo", "restore failed", e)
            "Restore failed: this file is not an EagleCrew backup. Nothing was changed."
        } catch (e: Exception) {
            Log.e("CaldaZo", "restore failed", e)
            // A message containing "not a database" gets the same wording as a validation failure.
            // Any other message is shown as is.
            if (e.message?.contains("not a database") == true) {
                "Restore failed: this file is not an EagleCrew backup. Nothing was changed."
            } else {
                "Restore failed: ${e.message ?: e}"
            }
        }
        load()
    }

    suspend fun deleteAll() {
        // The rows are wiped inside a transaction before the files are purged, so a failed wipe
        // leaves the files untouched.
        dataStatus = try {
            withContext(Dispatchers.IO) {
                appDB.queue.transaction { LogbookEntryRepository.wipeAllData(it) }
                RawGrabStore.purgeEscrowFiles()
            }
            "All data deleted."
        } catch (e: Exception) {
            Log.e("CaldaZo", "delete all failed", e)
            "Delete failed: ${e.message ?: e}"
        }
        load()
    }

    /**
     * Chooses the singular or plural form: 1 gives "1 duty" and 3 gives "3 duties".
     */
    private fun duties(n: Int) = "$n dut${if (n == 1) "y" else "ies"}"

    /**
     * Carries the values out of the IO block so that state is assigned back on the caller's
     * context.
     */
    private class Snapshot(
        val duties: Int,
        val coverage: String,
        val escrow: Int,
        val lastImport: String?,
        val bytes: Int,
    )
}

/** Formats [iso] in the system time zone, or returns [whenNull] when there is no timestamp. */
fun grabTimestampLabel(iso: String?, whenNull: String): String {
    if (iso == null) return whenNull
    return ChangeLogPresentation.stamp(iso, ZoneId.systemDefault())
}
