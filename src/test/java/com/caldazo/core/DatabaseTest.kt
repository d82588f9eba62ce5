/*
 * Checks the database layer against real files in a temporary folder. It covers migrations on a
 * fresh file and on a partly migrated one, backup and restore, refusal of files that are not the
 * app's database, and recovery after a failed commit. Each test opens its own file through
 * AppDatabase.makeQueue or Db.open and closes it with use, so no state passes from one test to the
 * next.
 */
package com.caldazo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DatabaseTest {
    /**
     * The get target puts the annotation on the public getter, where JUnit 4 looks for a rule;
     * each test gets a new directory that is deleted afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The second open of the same file must find every migration already recorded, so a migration
     * that runs twice or is added changes the expected count of 20 rows in grdb_migrations.
     */
    @Test fun freshDatabaseRunsEveryMigrationOnce() {
        val file = tmp.newFile("fresh.sqlite")
        AppDatabase.makeQueue(file).use { db ->
            listOf("logbook_entry", "crew_member", "monthly_totals", "change_log", "raw_grab", "app_meta").forEach {
                // The table name is passed as the assertion message, so a failure names the
                // missing table.
                assertTrue(it, db.tableExists(it))
            }
        }
        // Reopening applies nothing twice.
        AppDatabase.makeQueue(file).use { db ->
            assertEquals(20L, db.longOrNull("SELECT COUNT(*) FROM grdb_migrations"))
        }
    }

    /**
     * Migrates only up to v19_change_log, stores one scheduleGrid grab and one flightDetail grab,
     * then runs the rest; the last-import time must equal the grid grab's timestamp, not the later
     * flight-detail one.
     */
    @Test fun lastImportMigratesFromTheNewestScheduleGrid() {
        Db.open(tmp.newFile("old.sqlite")).use { db ->
            val migrator = AppDatabase.migrator(PortalPages.timezones)
            migrator.migrate(db, upTo = "v19_change_log")
            LogbookEntryRepository.recordRawGrab("A", "<html/>", "u", GrabSource.scheduleGrid.rawValue, db)
            LogbookEntryRepository.recordRawGrab("B", "<html/>", "u", GrabSource.flightDetail.rawValue, db)
            // Read before the final migrate, so the comparison uses the stored value rather than a
            // new clock reading.
            val gridAt = db.stringOrNull("SELECT grabbed_at FROM raw_grab WHERE id = 'A'")
            migrator.migrate(db)
            assertEquals(gridAt, LogbookEntryRepository.fetchLastImport(db))
        }
    }

    @Test fun backupRestoresAndANonBackupIsRefused() {
        val app = AppDB(AppDatabase.defaultDatabaseURL(tmp.newFolder()))
        app.queue.transaction { LogbookEntryRepository.upsertScheduleEntry(PortalPages.simDuty(), it) }
        // The backup is taken while the single simulator duty is stored; it is restored after
        // wipeAllData, so the duty must come back from the file.
        val backup = AppDatabase.makeBackup(app.queue, tmp.newFolder())
        assertTrue(app.queue.backup(tmp.newFolder().resolve("copy.sqlite")))
        app.queue.transaction { LogbookEntryRepository.wipeAllData(it) }

        // Restored(1) and a generation of 1 are expected after this first restore; later reads go
        // through app.queue.
        assertEquals(AppDB.RestoreOutcome.Restored(1), app.restore(backup))
        assertEquals(1, app.generation)
        assertEquals(listOf("SIM"), LogbookEntryRepository.fetchScheduleEntries(app.queue).map { it.flightNo })

        val text = tmp.newFile("notes.txt").apply { writeText("not a database") }
        // A plain text file and a valid SQLite file without the app's tables are both refused with
        // NotCaldaZo; the final count shows neither attempt touched the restored data.
        assertThrows(AppDatabase.ValidationError.NotCaldaZo::class.java) { app.restore(text) }
        val otherDb = tmp.newFile("other.sqlite").also { Db.open(it).use { db -> db.execute("CREATE TABLE t (x)") } }
        assertThrows(AppDatabase.ValidationError.NotCaldaZo::class.java) { app.restore(otherDb) }
        assertEquals(1, LogbookEntryRepository.fetchScheduleEntries(app.queue).size)
    }

    /**
     * The count of 1 means the failed insert of child 7 was rolled back, and only the unchecked
     * child 8 remains.
     */
    @Test fun aFailedCommitLeavesTheQueueReadyForTheNextTransaction() {
        Db.open(tmp.newFile("fk.sqlite")).use { db ->
            db.execute("CREATE TABLE parent (id INTEGER PRIMARY KEY)")
            db.execute("CREATE TABLE child (p INTEGER REFERENCES parent(id) DEFERRABLE INITIALLY DEFERRED)")
            // The deferred key is checked at COMMIT, after the block has returned.
            assertThrows(Exception::class.java) { db.transaction { it.execute("INSERT INTO child VALUES (7)") } }
            db.transaction { it.execute("INSERT INTO parent VALUES (7)") }
            // No parent 8 exists; the row only goes in because foreign-key checks are off inside
            // this block.
            db.withForeignKeysOff { db.execute("INSERT INTO child VALUES (8)") }
            assertEquals(1L, db.longOrNull("SELECT COUNT(*) FROM child"))
        }
    }
}
