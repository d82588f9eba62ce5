package com.caldazo.core

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Database bootstrap, the CaldaZo migration chain and the backup file operations.
 *
 * A backup only counts as valid when its `logbook_entry` table exists.
 */
object AppDatabase {
    /**
     * Thrown inside validateBackup's use block, so the queue is closed before the error reaches
     * the caller.
     */
    sealed class ValidationError(message: String) : Exception(message) {
        data object NotCaldaZo : ValidationError("This file is not an EagleCrew backup.")
    }

    // region setup

    /** Opens the default database and applies the migration chain. */
    fun makeDefaultQueue(baseDir: File): Db = makeQueue(defaultDatabaseURL(baseDir))

    /**
     * The timezone map is only read by v4, which uses it to turn non-flight ranges into local and
     * UTC times.
     */
    fun makeQueue(
        file: File,
        timezones: Map<String, String> = AirportTimezones.bundled(),
    ): Db {
        val db = Db.open(file)
        // Close the queue when migration fails — otherwise a broken migration leaks the connection.
        try {
            migrator(timezones).migrate(db)
            return db
        } catch (t: Throwable) {
            db.close()
            throw t
        }
    }

    /** Validate a picked file by opening it and checking the schema; returns the logbook row count. */
    fun validateBackup(file: File): Int {
        // Checked on the file as picked, before the migrations would create the table.
        val isBackup = runCatching { Db.open(file).use { it.tableExists("logbook_entry") } }.getOrDefault(false)
        if (!isBackup) throw ValidationError.NotCaldaZo
        return makeQueue(file).use { q ->
            q.read { db ->
                // COUNT(*) always yields a row, so the 0 fallback only covers a null read.
                db.longOrNull("SELECT COUNT(*) FROM logbook_entry")?.toInt() ?: 0
            }
        }
    }

    /** Snapshot `from` into `dir` as CaldaZo-backup-<ts>.sqlite. */
    fun makeBackup(from: Db, dir: File): File {
        // The fraction of a second is cut off and the time part HH:mm:ss becomes HH-mm-ss, since
        // colons are not allowed in file names on some file systems.
        val ts = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString().replace(":", "-")
        dir.mkdirs()
        val file = File(dir, "CaldaZo-backup-$ts.sqlite")
        // A second backup within the same second gets the same name, so any file already at that
        // path is removed first.
        file.delete()
        from.backup(file)
        return file
    }

    /**
     * The CaldaZo directory is created on every call so the database file can be opened inside
     * it.
     */
    fun defaultDatabaseURL(baseDir: File): File {
        val dir = File(baseDir, "CaldaZo").apply { mkdirs() }
        return File(dir, "CaldaZo.sqlite")
    }

    // endregion

    // region CaldaZo's own migration chain

    fun migrator(timezones: Map<String, String> = AirportTimezones.bundled()): Migrator =
        Migrator().apply {
            // Later steps depend on what this one creates: v4 reads and then drops
            // non_flight_range from here, and sim_name from v3.
            registerMigration("v1_easa_schema") { db ->
                db.execute(logbookEntrySQL)
                db.execute(crewMemberSQL)
                db.execute(rawGrabSQL)
            }
            registerMigration("v2_monthly_totals") { db -> db.execute(monthlyTotalsSQL) }
            registerMigration("v3_duty_summary_fields") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN sim_name TEXT")
                db.execute("ALTER TABLE logbook_entry ADD COLUMN session_code TEXT")
                db.execute("ALTER TABLE logbook_entry ADD COLUMN duty_meaning TEXT")
                db.execute("ALTER TABLE logbook_entry ADD COLUMN duty_detail_url TEXT")
            }
            registerMigration("v4_consolidate_duty_columns") { db ->
                // One-time data move: sim names go into tail_no, non-flight ranges are split into
                // dep/arr times, then both old columns are dropped.
                val rows = db.query(
                    "SELECT rowid, local_dep_date, dep_airport, non_flight_range, sim_name\n" +
                        "FROM logbook_entry\nWHERE non_flight_range IS NOT NULL OR sim_name IS NOT NULL",
                ) { r ->
                    V4Row(r.long("rowid"), r.stringOrNull("local_dep_date"),
                        r.stringOrNull("dep_airport"), r.stringOrNull("non_flight_range"),
                        r.stringOrNull("sim_name"))
                }
                for (row in rows) {
                    // Only a non-empty sim name is copied, and only into a row whose tail_no is
                    // null or empty, so an existing tail number is kept.
                    row.simName?.let { if (it.isNotEmpty()) db.execute(
                        "UPDATE logbook_entry SET tail_no = ?\nWHERE rowid = ? AND (tail_no IS NULL OR tail_no = '')",
                        it, row.rowid) }
                    // The sim name has already been moved at this point, so a row missing the
                    // range, date or airport still keeps it.
                    val range = row.nonFlightRange ?: continue
                    val date = row.localDepDate ?: continue
                    val dep = row.depAirport ?: continue
                    // A range that fails to split is skipped rather than failing the whole
                    // migration, and that row's times stay as they were.
                    val split = try {
                        ScheduleTime.splitRange(range, date, dep, timezones)
                    } catch (e: Exception) { null } ?: continue
                    // All four times are written together, replacing any values already in the
                    // row.
                    db.execute(
                        "UPDATE logbook_entry SET dep_local = ?, dep_utc = ?, arr_local = ?, arr_utc = ?\n" +
                            "WHERE rowid = ?",
                        split.depLocal, split.depUTC, split.arrLocal, split.arrUTC, row.rowid,
                    )
                }
                // Both columns are dropped only after every selected row has been processed.
                db.execute("ALTER TABLE logbook_entry DROP COLUMN non_flight_range")
                db.execute("ALTER TABLE logbook_entry DROP COLUMN sim_name")
            }
            // FlyLog-style EASA minute columns: nullable, non-negative, no backfill.
            // Identifiers are double-quoted.
            registerMigration("v5_flylog_easa_columns") { db ->
                for (col in flylogEASAMinuteColumns) {
                    // Every column name comes from the fixed flylogEASAMinuteColumns list. The
                    // CHECK rejects negative minutes but allows NULL.
                    db.execute(
                        "ALTER TABLE logbook_entry ADD COLUMN \"$col\" INTEGER " +
                            "CHECK (\"$col\" IS NULL OR \"$col\" >= 0)",
                    )
                }
            }
            // Off-block UTC stamp; nullable.
            registerMigration("v6_off_block") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN off_block_utc TEXT")
            }
            // The copilot's company ID.
            registerMigration("v7_copilot") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN copilot_company_id TEXT")
            }
            // Block-in UTC stamp, the counterpart of off_block_utc.
            registerMigration("v8_block_in") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN block_in_utc TEXT")
            }
            // Aircraft model cache (tail → model).
            registerMigration("v9_aircraft") { db ->
                db.execute("CREATE TABLE aircraft (tail TEXT PRIMARY KEY, model TEXT)")
            }
            // The airports the flight actually departed from / arrived at; nullable.
            registerMigration("v10_actual_airports") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN actual_dep_airport TEXT")
                db.execute("ALTER TABLE logbook_entry ADD COLUMN actual_arr_airport TEXT")
            }
            // Re-file flights whose local_dep_date differs from the date of dep_local under the
            // dep_local date, unless a row already holds that key.
            registerMigration("v11_overnight_dep_date") { db ->
                val mislogged = db.query(
                    "SELECT flight_no, local_dep_date, dep_airport, substr(dep_local, 1, 10) AS dep_date\n" +
                        "FROM logbook_entry\nWHERE duty_type = 'FLIGHT' AND dep_local IS NOT NULL\n" +
                        "  AND substr(dep_local, 1, 10) <> local_dep_date",
                ) { r -> V11Row(r.string("flight_no"), r.string("local_dep_date"),
                    r.string("dep_airport"), r.string("dep_date")) }
                // The first 10 characters of dep_local are its YYYY-MM-DD part. For example, a
                // flight filed under one day whose dep_local falls on the next day is moved to
                // that next day.
                for (f in mislogged) {
                    // The date is part of the primary key, so moving onto a key that already
                    // exists would collide with that row.
                    val logged = db.longOrNull(
                        "SELECT COUNT(*) FROM logbook_entry\nWHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
                        f.flightNo, f.newDate, f.depAirport,
                    ) ?: 0L
                    if (logged > 0) continue // a row already holds that key — never overwrite it
                    db.execute(
                        "UPDATE logbook_entry SET local_dep_date = ?\n" +
                            "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
                        f.newDate, f.flightNo, f.oldDate, f.depAirport,
                    )
                    // crew_member's foreign key only cascades on delete. Its rows are moved to the
                    // new date by hand, using the same old key.
                    db.execute(
                        "UPDATE crew_member SET local_dep_date = ?\n" +
                            "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
                        f.newDate, f.flightNo, f.oldDate, f.depAirport,
                    )
                }
            }
            // Import source tracking: rows with parser_version >= 100 are classified LLM,
            // all others PORTAL.
            registerMigration("v12_source") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN source TEXT NOT NULL DEFAULT ''")
                // This replaces the '' default on every existing row. parser_version is NOT NULL,
                // so each row ends up as either LLM or PORTAL.
                db.execute(
                    "UPDATE logbook_entry SET source = " +
                        "CASE WHEN parser_version >= 100 THEN 'LLM' ELSE 'PORTAL' END",
                )
            }
            // ICS discrepancy flag, defaults to 0.
            registerMigration("v13_ics_discrepancy") { db ->
                db.execute(
                    "ALTER TABLE logbook_entry ADD COLUMN ics_discrepancy INTEGER NOT NULL DEFAULT 0",
                )
            }
            // Per-diem hours and annual-leave day count for the monthly totals; both nullable.
            registerMigration("v14_monthly_totals_perdiem_leave") { db ->
                db.execute("ALTER TABLE monthly_totals ADD COLUMN per_diem_hours TEXT")
                db.execute("ALTER TABLE monthly_totals ADD COLUMN annual_leave_count INTEGER")
            }
            // Takeoff and landing UTC stamps.
            registerMigration("v15_takeoff_landing_times") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN takeoff_utc TEXT")
                db.execute("ALTER TABLE logbook_entry ADD COLUMN landing_utc TEXT")
            }
            // Self-heal: any source other than PORTAL, LLM or ICS is reset to PORTAL.
            // Idempotent: a second run matches nothing.
            registerMigration("v16_source_heal") { db ->
                db.execute(
                    "UPDATE logbook_entry SET source = 'PORTAL' " +
                        "WHERE source NOT IN ('PORTAL', 'LLM', 'ICS')",
                )
            }
            // Per-region per-diem hour columns; nullable, no backfill.
            registerMigration("v17_monthly_totals_regional_perdiem") { db ->
                db.execute("ALTER TABLE monthly_totals ADD COLUMN lh_per_diem_hours TEXT")
                db.execute("ALTER TABLE monthly_totals ADD COLUMN standard_per_diem_hours TEXT")
            }
            // Aircraft-type provenance; new column only, no backfill.
            registerMigration("v18_ac_type_source") { db ->
                db.execute("ALTER TABLE logbook_entry ADD COLUMN ac_type_source TEXT")
            }
            // Append-only change log. stable_id is indexed for per-leg lookups; run_id groups
            // one sync's writes.
            registerMigration("v19_change_log") { db ->
                db.execute(
                    "CREATE TABLE change_log (\n" +
                        "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                        "  at TEXT NOT NULL,\n" +
                        "  kind TEXT NOT NULL,\n" +
                        "  stable_id TEXT,\n" +
                        "  title TEXT NOT NULL,\n" +
                        "  detail TEXT NOT NULL DEFAULT '',\n" +
                        "  run_id TEXT\n)",
                )
                db.execute("CREATE INDEX change_log_stable_id ON change_log (stable_id)")
            }
            // Key → value app metadata, seeded with the latest import time taken as
            // MAX(grabbed_at) over schedule-grid grabs and monthly totals.
            registerMigration("v20_app_meta") { db ->
                db.execute("CREATE TABLE app_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                // With no grabs and no totals, MAX is NULL and HAVING drops the single row, so no
                // insert breaks value's NOT NULL. MAX compares TEXT, so it picks the latest stamp
                // only when all stamps share one sortable format.
                db.execute(
                    "INSERT INTO app_meta (key, value)\n" +
                        "SELECT 'last_import_at', MAX(at) FROM (\n" +
                        "  SELECT grabbed_at AS at FROM raw_grab WHERE source = 'SCHEDULE_GRID'\n" +
                        "  UNION ALL SELECT grabbed_at FROM monthly_totals)\n" +
                        "HAVING MAX(at) IS NOT NULL",
                )
            }
        }

    /**
     * Holds one row read by v4 before any of its updates run. Every field other than rowid may be
     * null.
     */
    private class V4Row(
        val rowid: Long,
        val localDepDate: String?,
        val depAirport: String?,
        val nonFlightRange: String?,
        val simName: String?,
    )

    /**
     * newDate holds the dep_local date prefix, and oldDate holds the stored local_dep_date.
     */
    private class V11Row(val flightNo: String, val oldDate: String, val depAirport: String,
        val newDate: String)

    // endregion

    // region schema

    private val logbookEntrySQL: String = """
        CREATE TABLE logbook_entry (
          flight_no TEXT NOT NULL,
          local_dep_date TEXT NOT NULL,
          dep_airport TEXT NOT NULL,
          dep_airport_iata TEXT,
          arr_airport TEXT,
          arr_airport_iata TEXT,
          briefing_local TEXT,
          dep_local TEXT,
          arr_local TEXT,
          debriefing_local TEXT,
          briefing_utc TEXT,
          dep_utc TEXT,
          arr_utc TEXT,
          debriefing_utc TEXT,
          scheduled_flight_min INTEGER,
          tail_no TEXT,
          ac_type TEXT,
          my_position TEXT,
          my_qualifier TEXT,
          duty_type TEXT NOT NULL,
          non_flight_code TEXT,
          non_flight_range TEXT,
          cell_color TEXT,
          logged_ac_type TEXT,
          actual_flight_min INTEGER,
          takeoffs INTEGER,
          landings INTEGER,
          autoland INTEGER,
          "function" TEXT,
          night_min INTEGER,
          ifr_min INTEGER,
          rest_min INTEGER,
          approach_type TEXT,
          approach_runway TEXT,
          night_landing INTEGER,
          to_day INTEGER,
          to_night INTEGER,
          ldg_day INTEGER,
          ldg_night INTEGER,
          remarks TEXT,
          status TEXT NOT NULL,
          parser_version INTEGER NOT NULL,
          raw_html_ref TEXT,
          manual_flight_min INTEGER,
          PRIMARY KEY (flight_no, local_dep_date, dep_airport)
        )
    """.trimIndent()

    private val crewMemberSQL: String = """
        CREATE TABLE crew_member (
          flight_no TEXT NOT NULL,
          local_dep_date TEXT NOT NULL,
          dep_airport TEXT NOT NULL,
          position TEXT,
          company_id TEXT,
          name_en TEXT,
          name_zh TEXT,
          also_known_as TEXT,
          qualifier TEXT,
          FOREIGN KEY (flight_no, local_dep_date, dep_airport)
            REFERENCES logbook_entry (flight_no, local_dep_date, dep_airport)
            ON DELETE CASCADE
        )
    """.trimIndent()

    private val rawGrabSQL: String = """
        CREATE TABLE raw_grab (
          id TEXT PRIMARY KEY,
          grabbed_at TEXT NOT NULL,
          source TEXT NOT NULL,
          url TEXT,
          html TEXT NOT NULL
        )
    """.trimIndent()

    /** Portal monthly totals, one row per year-month. */
    private val monthlyTotalsSQL: String = """
        CREATE TABLE monthly_totals (
          year_month TEXT PRIMARY KEY,
          flight_hours TEXT NOT NULL,
          block_hours TEXT NOT NULL,
          working_hours TEXT NOT NULL,
          standby_count INTEGER NOT NULL,
          day_off_count INTEGER NOT NULL,
          grabbed_at TEXT NOT NULL
        )
    """.trimIndent()

    /** FlyLog-style EASA minute columns added by v5. */
    internal val flylogEASAMinuteColumns: List<String> = listOf(
        "multi_pilot_min",
        "xc_min",
        "pic_min",
        "picus_min",
        "sic_min",
        "dual_min",
        "instructor_min",
        "examiner_min",
        "ifr_actual_min",
        "ifr_simulated_min",
    )

    // endregion
}
