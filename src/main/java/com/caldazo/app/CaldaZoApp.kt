package com.caldazo.app

import android.app.Application
import android.content.Context
import android.util.Log
import com.caldazo.app.bus.CrewBusModel
import com.caldazo.app.bus.KeystoreBusPasswordStore
import com.caldazo.app.export.ExportHubModel
import com.caldazo.core.AppDB
import com.caldazo.core.AppDatabase
import com.caldazo.core.PIIStrip
import com.caldazo.core.RawGrabStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

const val LOG_TAG = "CaldaZo"

/**
 * Owns the process-scoped dependencies: Settings, ImportHost,
 * CrewBusModel, ExportHubModel and the one open AppDB.
 */
class CaldaZoApp : Application() {

    lateinit var settings: Settings
        private set
    lateinit var importHost: ImportHost
        private set
    lateinit var crewBus: CrewBusModel
        private set
    lateinit var exportHub: ExportHubModel
        private set

    /** The single AppDB for the app's lifetime, or the failure from
     *  opening it. */
    var appDB: Result<AppDB> = Result.failure(IllegalStateException("not opened yet"))
        private set

    override fun onCreate() {
        super.onCreate()

        settings = Settings(getSharedPreferences("caldazo", Context.MODE_PRIVATE))
        importHost = ImportHost(settings)
        exportHub = ExportHubModel(this)
        crewBus = CrewBusModel(this, settings, KeystoreBusPasswordStore(this))

        // purgeEscrowPIIOnce reads RawGrabStore.escrowDirectoryURL(), so this directory must be
        // set here, before any purge runs.
        RawGrabStore.documentsDirectory = filesDir

        // runCatching keeps a failed open from crashing onCreate. The failure is logged and stored
        // in appDB, so callers must check the Result before use.
        appDB = runCatching { AppDB(AppDatabase.defaultDatabaseURL(filesDir)) }
            .onFailure { Log.e(LOG_TAG, "database open failed", it) }
    }

    /**
     * One-time escrow-directory and raw_grab row PII strip.
     * Skipped once the escrowPIIPurged setting is set; a failed run
     * is logged and leaves the setting unset so it is tried again.
     */
    suspend fun purgeEscrowPIIOnce(db: AppDB) {
        withContext(Dispatchers.IO) {
            if (settings.escrowPIIPurged) return@withContext
            try {
                // Files are purged before the row transaction. If the rows then fail, the files
                // are purged again next launch, so purgeFiles must tolerate a rerun.
                val filesPurged = PIIStrip.purgeFiles(RawGrabStore.escrowDirectoryURL())
                val rowsPurged = db.queue.transaction { PIIStrip.purgeRawGrabRows(it) }
                // Reached only when both purges return without throwing.
                settings.escrowPIIPurged = true
                Log.i(LOG_TAG, "escrow PII purge complete: $filesPurged files, $rowsPurged raw_grab rows stripped")
            } catch (error: Throwable) {
                Log.e(LOG_TAG, "escrow PII purge failed (will retry next launch)", error)
            }
        }
    }
}

val LocalSettings = staticCompositionLocalOf<Settings> {
    error("LocalSettings not provided")
}

/**
 * Not static, unlike the other locals: changing the AppDB recomposes only the readers of this
 * local, not the whole subtree.
 */
val LocalAppDB = compositionLocalOf<AppDB> {
    error("LocalAppDB not provided")
}

val LocalImportHost = staticCompositionLocalOf<ImportHost> {
    error("LocalImportHost not provided")
}

/** Null when no CrewBusModel is provided. */
val LocalCrewBus = staticCompositionLocalOf<CrewBusModel?> { null }
