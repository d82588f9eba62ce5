package com.caldazo.core

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Database access for the `logbook_entry` table and its related tables.
 *
 * Every operation takes an explicit [Db].
 */
object LogbookEntryRepository {

    // ==================== Schedule replace-or-keep ====================

    /** The natural identity of a schedule row — not schedule-owned, so never protected. */
    private val scheduleKeyColumns: Set<String> =
        setOf("flight_no", "local_dep_date", "dep_airport")

    /**
     * Schedule-owned columns: the columns a schedule import writes on every entry, apart from the
     * identity key.
     */
    internal val scheduleOwnedColumns: List<String> = listOf(
        "dep_airport_iata",
        "arr_airport",
        "arr_airport_iata",
        "briefing_local",
        "dep_local",
        "arr_local",
        "debriefing_local",
        "briefing_utc",
        "dep_utc",
        "arr_utc",
        "debriefing_utc",
        "scheduled_flight_min",
        "tail_no",
        "ac_type",
        "my_position",
        "my_qualifier",
        "duty_type",
        "non_flight_code",
        "cell_color",
        "session_code",
        "duty_meaning",
        "duty_detail_url",
        "parser_version",
        "raw_html_ref",
        "source",
    )

    /**
     * The columns a schedule re-import never overwrites on an existing row: every column of the
     * live schema that is neither schedule-owned nor part of the identity key.
     */
    internal fun scheduleProtectedColumns(db: Db): List<String> {
        // The identity key is excluded too, because those columns are the conflict target and are
        // never updated.
        val owned = scheduleOwnedColumns.toSet()
        return db.columns("logbook_entry")
            .filter { it !in owned && it !in scheduleKeyColumns }
    }

    /**
     * Applies one schedule entry using the replace-or-keep rule:
     *   - schedule-owned, non-protected columns REPLACE the stored value;
     *   - protected columns ([scheduleProtectedColumns]) are KEPT on an existing row;
     *   - the local and UTC briefing/debriefing times keep the old value when the reimport's is NULL.
     *
     * Per-column SQL assignments, never a whole-row REPLACE.
     */
    fun upsertScheduleEntry(entry: ScheduleLogbookEntry, db: Db) {
        val record = LogbookEntryRecord(entry)
        val cols = recordColumns(record)
        // This is read from the live schema on every call. Any column added to the table but not
        // listed in scheduleOwnedColumns is therefore kept on re-import.
        val protected = scheduleProtectedColumns(db).toSet()
        val keepWhenNull = listOf("briefing_local", "debriefing_local", "briefing_utc", "debriefing_utc")

        val assignments = cols.map { it.first }
            .filter { it !in scheduleKeyColumns } // the ON CONFLICT target can't be updated
            .map { c ->
                val qc = q(c)
                when {
                    // These four times are schedule-owned. A re-import that carries NULL for one
                    // keeps the stored time instead of blanking it, while a non-NULL value still
                    // replaces it.
                    c in keepWhenNull -> "$qc = COALESCE(excluded.$qc, $qc)"
                    // This only applies on conflict. A newly inserted row gets the record's values
                    // for protected columns, since the INSERT lists every column.
                    c in protected -> "$qc = $qc" // keep the stored value
                    else -> "$qc = excluded.$qc"
                }
            }

        // SQLite accepts this conflict target only when a unique index or primary key covers
        // exactly these three columns. excluded.* refers to the values this INSERT tried to write.
        db.execute(
            "INSERT INTO logbook_entry (${cols.joinToString(", ") { q(it.first) }}) " +
                "VALUES (${cols.joinToString(", ") { "?" }}) " +
                "ON CONFLICT (\"flight_no\", \"local_dep_date\", \"dep_airport\") " +
                "DO UPDATE SET ${assignments.joinToString(", ")}",
            *cols.map { it.second }.toTypedArray(),
        )
    }

    /** Double-quotes a column name for SQL. */
    internal fun q(column: String) = "\"$column\""

    /** Column name → bound value for every stored column of [r], in schema order. */
    internal fun recordColumns(r: LogbookEntryRecord): List<Pair<String, Any?>> = listOf(
        "flight_no" to r.flightNo,
        "local_dep_date" to r.localDepDate,
        "dep_airport" to r.depAirport,
        "dep_airport_iata" to r.depAirportIATA,
        "arr_airport" to r.arrAirport,
        "arr_airport_iata" to r.arrAirportIATA,
        "briefing_local" to r.briefingLocal,
        "dep_local" to r.depLocal,
        "arr_local" to r.arrLocal,
        "debriefing_local" to r.debriefingLocal,
        "briefing_utc" to r.briefingUTC,
        "dep_utc" to r.depUTC,
        "arr_utc" to r.arrUTC,
        "debriefing_utc" to r.debriefingUTC,
        "scheduled_flight_min" to r.scheduledFlightMin,
        "tail_no" to r.tailNo,
        "ac_type" to r.acType,
        "my_position" to r.myPosition,
        "my_qualifier" to r.myQualifier,
        "duty_type" to r.dutyType,
        "non_flight_code" to r.nonFlightCode,
        "cell_color" to r.cellColor,
        "session_code" to r.sessionCode,
        "duty_meaning" to r.dutyMeaning,
        "duty_detail_url" to r.dutyDetailURL,
        "logged_ac_type" to r.loggedAcType,
        "ac_type_source" to r.acTypeSource,
        "actual_flight_min" to r.actualFlightMin,
        "takeoffs" to r.takeoffs,
        "landings" to r.landings,
        "autoland" to r.autoland,
        "function" to r.pilotFunction,
        "night_min" to r.nightMin,
        "ifr_min" to r.ifrMin,
        "rest_min" to r.restMin,
        "approach_type" to r.approachType,
        "approach_runway" to r.approachRunway,
        "night_landing" to r.nightLanding,
        "to_day" to r.toDay,
        "to_night" to r.toNight,
        "ldg_day" to r.ldgDay,
        "ldg_night" to r.ldgNight,
        "remarks" to r.remarks,
        "status" to r.status.rawValue,
        "parser_version" to r.parserVersion,
        "raw_html_ref" to r.rawHTMLRef,
        "manual_flight_min" to r.manualFlightMin,
        "multi_pilot_min" to r.multiPilotMin,
        "xc_min" to r.xcMin,
        "pic_min" to r.picMin,
        "picus_min" to r.picusMin,
        "sic_min" to r.sicMin,
        "dual_min" to r.dualMin,
        "instructor_min" to r.instructorMin,
        "examiner_min" to r.examinerMin,
        "ifr_actual_min" to r.ifrActualMin,
        "ifr_simulated_min" to r.ifrSimulatedMin,
        "off_block_utc" to r.offBlockUTC,
        "copilot_company_id" to r.copilotCompanyID,
        "block_in_utc" to r.blockInUTC,
        "actual_dep_airport" to r.actualDepAirport,
        "actual_arr_airport" to r.actualArrAirport,
        "source" to r.source.rawValue,
        "ics_discrepancy" to r.icsDiscrepancy,
        "takeoff_utc" to r.takeoffUTC,
        "landing_utc" to r.landingUTC,
    )

    // ==================== ICS merge ====================

    /**
     * Applies one ICS-derived schedule entry. An existing portal-sourced row is never overwritten:
     * only its [LogbookEntryRecord.icsDiscrepancy] flag is set, to 1 when ICS disagrees on departure
     * or arrival time, arrival airport or duty type, else to 0. Any other entry goes through
     * [upsertScheduleEntry] when [allowInsert] is set.
     */
    fun upsertICSEntry(entry: ScheduleLogbookEntry, db: Db, allowInsert: Boolean = true) {
        // Built from the entry as given; fetchEntry normalises the date for the lookup.
        val key = LogbookEntryKey(entry.flightNo, entry.localDepDate, entry.depAirport)
        val existing = fetchEntry(key, db)

        // Both sides are compared with Kotlin ==, so two NULLs count as agreeing. Other fields,
        // such as briefing times or the tail number, never raise the flag.
        if (existing != null && existing.source == EntrySource.portal) {
            // Never overwrite a portal row. Flag only when ICS disagrees on the schedule core.
            val same = existing.depUTC == entry.depUTC &&
                existing.arrUTC == entry.arrUTC &&
                existing.arrAirport == entry.arrAirport &&
                existing.dutyType == entry.dutyType
            // Writing 0 also clears a flag left by an earlier import once ICS agrees again.
            db.execute(
                "UPDATE logbook_entry SET ics_discrepancy = ?\n" +
                    "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
                if (same) 0 else 1, key.flightNo, normalizedDatabaseDate(key.localDepDate), key.depAirport,
            )
            return
        }

        // With allowInsert false, an existing non-portal row is not updated either, so only portal
        // rows are touched.
        if (!allowInsert) return

        // For an existing non-portal row this is the replace-or-keep update; otherwise it inserts
        // a new row.
        upsertScheduleEntry(entry, db)
    }

    // ==================== Manual duty creation ====================

    /**
     * Outcome of [createManualDuty]: [Created] for a newly written row, [Existing] when an entry
     * with the normalised key was already stored and nothing was written.
     */
    sealed interface ManualDutyResult {
        /**
         * Both cases carry the normalised key, so the caller can locate the row whichever way it
         * went.
         */
        val key: LogbookEntryKey

        data class Created(override val key: LogbookEntryKey) : ManualDutyResult

        data class Existing(override val key: LogbookEntryKey) : ManualDutyResult
    }

    /**
     * Normalises a typed flight number: trimmed, upper-cased, and with leading zeros dropped from
     * the numeric part (IP06262 → IP6262). An input that isn't letters followed by an optionally
     * signed run of digits is returned trimmed and upper-cased only.
     */
    internal fun manualFlightNo(raw: String): String {
        val up = raw.trim().uppercase()
        // This is -1 when every character is a letter. A leading digit gives 0 and an empty
        // prefix, so "0123" becomes "123".
        val prefixEnd = up.indexOfFirst { !it.isLetter() }
        val prefix = if (prefixEnd == -1) up else up.substring(0, prefixEnd)
        val rest = up.drop(prefix.length)
        val digits = rest.drop(if (rest.startsWith("+") || rest.startsWith("-")) 1 else 0)
        // toIntOrNull parses rest with its sign, so "IP+012" gives IP12, "IP-012" gives IP-12 and
        // "IP007" gives IP7. A number too large for Int yields null and the input comes back only
        // trimmed and upper-cased. The same happens for "IP", "IP12A" and "IP+".
        val n = if (digits.isNotEmpty() && digits.all { it in '0'..'9' }) rest.toIntOrNull() else null
        return if (n != null) "$prefix$n" else up
    }

    /**
     * Resolves text typed into an airport field to a key of [icao]: an existing key is kept, a value
     * of the map (such as an IATA code) resolves to its key, anything else is returned trimmed and
     * upper-cased.
     */
    internal fun spineAirport(raw: String, icao: Map<String, String>): String {
        val up = raw.trim().uppercase()
        // A direct key hit wins, so a code that is both a key and another entry's value stays as
        // typed.
        if (icao[up] != null) return up
        // If several keys share the value, the first in the map's iteration order wins. With the
        // default empty map, the input is only trimmed and upper-cased.
        return icao.entries.firstOrNull { it.value == up }?.key ?: up
    }

    /**
     * Creates a planned, portal-sourced flight duty from typed key fields, unless an entry with the
     * normalised key already exists.
     */
    fun createManualDuty(
        flightNo: String,
        localDepDate: String,
        depAirport: String,
        arrAirport: String?,
        tailNo: String?,
        icao: Map<String, String> = emptyMap(),
        db: Db,
    ): ManualDutyResult {
        val key = LogbookEntryKey(
            flightNo = manualFlightNo(flightNo),
            localDepDate = normalizedDatabaseDate(localDepDate),
            depAirport = spineAirport(depAirport, icao),
        )
        // The lookup uses the normalised key, so "ip06262" matches a stored IP6262 on the same
        // date and airport.
        if (fetchEntry(key, db) != null) return ManualDutyResult.Existing(key)

        // The tail number is only trimmed, so a blank one is stored as an empty string rather than
        // NULL.
        val record = LogbookEntryRecord(
            flightNo = key.flightNo,
            localDepDate = key.localDepDate,
            depAirport = key.depAirport,
            arrAirport = arrAirport?.let { spineAirport(it, icao) },
            tailNo = tailNo?.trim(),
            dutyType = DutyKind.Flight.dutyTypeString,
            status = DutyStatus.planned,
            parserVersion = 0,
            rawHTMLRef = null,
            source = EntrySource.portal,
            icsDiscrepancy = 0,
        )
        // This is a plain INSERT of every record column. Fields not set above go in with the
        // record's own values.
        val cols = recordColumns(record)
        db.execute(
            "INSERT INTO logbook_entry (${cols.joinToString(", ") { q(it.first) }}) " +
                "VALUES (${cols.joinToString(", ") { "?" }})",
            *cols.map { it.second }.toTypedArray(),
        )
        return ManualDutyResult.Created(key)
    }

    /**
     * Writes duty-page values onto one entry. Only schedule-owned, non-protected columns may be
     * written; any other column throws [ScheduleParseError].
     */
    internal fun applyDutyPageDetail(key: LogbookEntryKey, assignments: Map<String, Any?>, db: Db) {
        // Returning early avoids an UPDATE with an empty SET list, which is invalid SQL. An empty
        // map also skips the column check.
        if (assignments.isEmpty()) return

        val owned = scheduleOwnedColumns.toSet()
        val protected = scheduleProtectedColumns(db).toSet()
        // Sorting fixes one order for both the SET list and the bound values, which are built from
        // this same list.
        val sortedColumns = assignments.keys.sorted()
        for (column in sortedColumns) {
            // Every column is checked before anything is written, so one disallowed column rejects
            // the whole map. Only names from scheduleOwnedColumns ever reach the SQL text, and key
            // columns are not among them.
            if (column !in owned || column in protected) {
                throw ScheduleParseError("Duty page may not write column $column — not a schedule-owned column.")
            }
        }

        db.execute(
            "UPDATE logbook_entry SET ${sortedColumns.joinToString(", ") { "${q(it)} = ?" }}" +
                " WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
            *(sortedColumns.map { assignments[it] } +
                listOf(key.flightNo, normalizedDatabaseDate(key.localDepDate), key.depAirport)).toTypedArray(),
        )
    }

    // ==================== Reads ====================

    /** Fetches one entry by key, or null. */
    fun fetchEntry(key: LogbookEntryKey, db: Db): LogbookEntryRecord? = db.queryOne(
        "SELECT * FROM logbook_entry\n" +
            "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
        key.flightNo, normalizedDatabaseDate(key.localDepDate), key.depAirport,
    ) { LogbookEntryRecord.fromRow(it) }

    /** Replaces the stored crew list for one entry; blank card fields are stored as NULL. */
    fun replaceCrew(key: LogbookEntryKey, crew: List<CrewCard>, db: Db) {
        val date = normalizedDatabaseDate(key.localDepDate)
        // Delete-then-insert means an empty crew list leaves the entry with no crew rows.
        db.execute(
            "DELETE FROM crew_member WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
            key.flightNo, date, key.depAirport,
        )
        // nullIfBlank only maps blank to NULL, so non-blank values are stored untrimmed.
        for (card in crew) {
            db.execute(
                "INSERT INTO crew_member (flight_no, local_dep_date, dep_airport, position, " +
                    "company_id, name_en, name_zh, also_known_as, qualifier) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key.flightNo, date, key.depAirport,
                card.position.nullIfBlank, card.companyID.nullIfBlank,
                card.englishName.nullIfBlank, card.chineseName.nullIfBlank,
                card.nickname.nullIfBlank, card.qualifier.nullIfBlank,
            )
        }
    }

    /** Fetches all stored crew, grouped by entry key. */
    fun fetchCrewByKey(db: Db): Map<LogbookEntryKey, List<CrewMemberRecord>> =
        db.query("SELECT * FROM crew_member") { CrewMemberRecord.fromRow(it) }
            .groupBy { LogbookEntryKey(it.flightNo, it.localDepDate, it.depAirport) }

    /** Fetches the crew of one entry. */
    fun fetchCrew(key: LogbookEntryKey, db: Db): List<CrewMemberRecord> = db.query(
        "SELECT * FROM crew_member\n" +
            "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
        key.flightNo, normalizedDatabaseDate(key.localDepDate), key.depAirport,
    ) { CrewMemberRecord.fromRow(it) }

    /** A single entry plus its crew. */
    data class FetchDetailResult(val entry: LogbookEntryRecord, val crew: List<CrewMemberRecord>)

    /** Fetches one entry and all crew members filed under its (flightNo, date, airport) key, or null. */
    fun fetchDetail(key: LogbookEntryKey, db: Db): FetchDetailResult? {
        /**
         * The crew query runs only when the entry exists, so a missing entry returns null, never
         * an empty crew.
         */
        val entry = fetchEntry(key, db) ?: return null
        return FetchDetailResult(entry, fetchCrew(key, db))
    }

    /**
     * Records manual flight minutes on one entry and sets its status to CONFIRMED when crew-log
     * minutes exist, otherwise FLOWN.
     */
    internal fun setManualFlightMinutes(key: LogbookEntryKey, minutes: Int, db: Db) {
        // The minutes are written even when crew-log minutes exist. The CASE reads the stored
        // actual_flight_min, so a PLANNED entry moves straight to FLOWN or CONFIRMED.
        db.execute(
            "UPDATE logbook_entry\n" +
                "SET manual_flight_min = ?,\n" +
                "    status = CASE\n" +
                "      WHEN actual_flight_min IS NOT NULL THEN 'CONFIRMED'\n" +
                "      ELSE 'FLOWN'\n" +
                "    END\n" +
                "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
            minutes, key.flightNo, normalizedDatabaseDate(key.localDepDate), key.depAirport,
        )
    }

    /** Values entered after landing for one entry. */
    data class AfterLandingInput(
        var function: String,
        var totalMin: Int,
        var nightMin: Int,
        var ifrMin: Int,
        var restMin: Int,
        var approachType: String? = null,
        var approachRunway: String? = null,
        var toDay: Int,
        var toNight: Int,
        var ldgDay: Int,
        var ldgNight: Int,
        var autoland: Int,
        var remarks: String? = null,
        var ifrActualMin: Int = 0,
        var ifrSimulatedMin: Int = 0,
        var picMin: Int = 0,
        var sicMin: Int = 0,
        var picusMin: Int = 0,
        var dualMin: Int = 0,
        var multiPilotMin: Int = 0,
        var xcMin: Int = 0,
        var offBlockUTC: String? = null,
        var copilotCompanyID: String? = null,
        var blockInUTC: String? = null,
        var actualDepAirport: String? = null,
        var actualArrAirport: String? = null,
        var takeoffUTC: String? = null,
        var landingUTC: String? = null,
        var aircraftType: String? = null,
    )

    /** Writes after-landing values onto one entry, then updates its aircraft type and status. */
    fun setAfterLandingEntry(key: LogbookEntryKey, input: AfterLandingInput, db: Db) {
        // The total goes to manual_flight_min; a night landing is recorded when any night
        // landings were entered.
        val manualNumbers = listOf(
            "manual_flight_min" to input.totalMin,
            "function" to input.function,
            "night_min" to input.nightMin,
            "ifr_min" to input.ifrMin,
            "rest_min" to input.restMin,
            "approach_type" to input.approachType,
            "approach_runway" to input.approachRunway,
            "to_day" to input.toDay,
            "to_night" to input.toNight,
            "ldg_day" to input.ldgDay,
            "ldg_night" to input.ldgNight,
            "night_landing" to if (input.ldgNight > 0) 1 else 0,
        )
        // The remaining entered fields, written as given.
        val copiedFields = listOf(
            "remarks" to input.remarks,
            "multi_pilot_min" to input.multiPilotMin,
            "xc_min" to input.xcMin,
            "pic_min" to input.picMin,
            "sic_min" to input.sicMin,
            "picus_min" to input.picusMin,
            "dual_min" to input.dualMin,
            "ifr_actual_min" to input.ifrActualMin,
            "ifr_simulated_min" to input.ifrSimulatedMin,
            "off_block_utc" to input.offBlockUTC,
            "copilot_company_id" to input.copilotCompanyID,
            "block_in_utc" to input.blockInUTC,
            "actual_dep_airport" to input.actualDepAirport,
            "actual_arr_airport" to input.actualArrAirport,
            "takeoff_utc" to input.takeoffUTC,
            "landing_utc" to input.landingUTC,
        )
        /**
         * Normalised once and used by all three statements.
         */
        val date = normalizedDatabaseDate(key.localDepDate)

        // Autoland is only written while no crew-log minutes are stored.
        val assignments = manualNumbers.map { q(it.first) + " = ?" } +
            "\"autoland\" = CASE WHEN actual_flight_min IS NOT NULL THEN autoland ELSE ? END" +
            copiedFields.map { q(it.first) + " = ?" }
        /**
         * Must follow the same order as assignments: the manual numbers, then one autoland value,
         * then the copied fields. The autoland placeholder is bound even when the CASE keeps the
         * stored value, so later positions never shift.
         */
        val arguments: List<Any?> = manualNumbers.map { it.second } +
            input.autoland + copiedFields.map { it.second }
        /**
         * The key arguments come last to match the WHERE placeholders. night_landing becomes 1 for
         * an ldgNight of 2, and 0 for 0 or any negative count.
         */
        db.execute(
            "UPDATE logbook_entry SET ${assignments.joinToString(", ")}" +
                " WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
            *(arguments + listOf(key.flightNo, date, key.depAirport)).toTypedArray(),
        )

        // Aircraft type — never written over a crew-log (CLH) value; the source is MANUAL when a
        // type was entered and NULL otherwise.
        db.execute(
            "UPDATE logbook_entry\n" +
                "SET logged_ac_type = ?, ac_type_source = ?\n" +
                "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ? AND ac_type_source IS NOT 'CLH'",
            input.aircraftType, if (input.aircraftType == null) null else "MANUAL",
            key.flightNo, date, key.depAirport,
        )

        // Status: CONFIRMED when crew-log minutes are stored, otherwise FLOWN.
        db.execute(
            "UPDATE logbook_entry\n" +
                "SET status = CASE WHEN actual_flight_min IS NOT NULL THEN 'CONFIRMED' ELSE 'FLOWN' END\n" +
                "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?",
            key.flightNo, date, key.depAirport,
        )
    }

    // ==================== Official crew-log matching ====================

    /**
     * Merges one official crew-log row onto its entry: sets the crew-log flight minutes, takeoffs,
     * landings, autoland and CONFIRMED status, brings per-role and rest minutes in line with the
     * crew-log minutes, and records a delivered aircraft type with source CLH. Returns the number of
     * rows changed.
     */
    fun applyCrewLogEntry(row: OfficialCrewLogEntry, db: Db): Int {
        val key = row.key
        val assignments = ArrayList<String>()
        val arguments = ArrayList<Any?>()
        // Adds the SET fragment and its value together so the two lists stay aligned.
        fun assignCrewLog(column: String, value: Any?) {
            assignments.add("${q(column)} = ?")
            arguments.add(value)
        }
        assignCrewLog("actual_flight_min", row.flightMinutes)
        assignCrewLog("takeoffs", row.takeoffs)
        assignCrewLog("landings", row.landings)
        assignCrewLog("autoland", row.autoland)
        assignCrewLog("status", DutyStatus.confirmed.rawValue)

        // Per-role minutes that mirrored a positive manual total take the crew-log minutes;
        // values above the crew-log minutes are capped to them.
        val flightMinutes = row.flightMinutes
        val manual = q("manual_flight_min")
        for (column in listOf(
            "multi_pilot_min", "xc_min", "pic_min", "picus_min", "sic_min",
            "dual_min", "ifr_min", "ifr_actual_min", "ifr_simulated_min", "night_min",
        )) {
            val c = q(column)
            // Three placeholders, hence three flightMinutes arguments below. An UPDATE evaluates
            // every SET expression against the row as it was before the update, so $manual is the
            // stored manual total. With crew-log 95 and manual 100: a role column at 100 becomes
            // 95 (mirrored), one at 120 is capped to 95, and one at 30 stays 30. A column equal to
            // a manual total of 0 stays 0, because the mirror branch needs a positive value.
            assignments.add(
                "$c = CASE WHEN $c = $manual AND $c > 0 THEN ? WHEN $c > ? THEN ? ELSE $c END",
            )
            arguments.add(flightMinutes)
            arguments.add(flightMinutes)
            arguments.add(flightMinutes)
        }
        // rest_min is only capped, never mirrored from the manual total.
        assignments.add("${q("rest_min")} = CASE WHEN ${q("rest_min")} > ? THEN ? ELSE ${q("rest_min")} END")
        arguments.add(flightMinutes)
        arguments.add(flightMinutes)
        // Aircraft type, source CLH, only when the crew log delivered one.
        val acType = row.aircraftType.trim()
        // A blank type leaves the stored logged_ac_type and ac_type_source untouched.
        if (acType.isNotEmpty()) {
            assignCrewLog("logged_ac_type", acType)
            assignCrewLog("ac_type_source", "CLH")
        }

        val sql = "UPDATE logbook_entry SET ${assignments.joinToString(", ")} " +
            "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ?"
        // The key date is bound as given, without normalizedDatabaseDate, so row.key must already
        // carry the stored date form to match.
        db.execute(
            sql,
            *(arguments + listOf(key.flightNo, key.localDepDate, key.depAirport)).toTypedArray(),
        )
        // This is the row count of this UPDATE alone, and 0 means no entry has the key. A matched
        // row counts even when every value was already equal, so a repeated merge still reports it
        // as applied.
        return db.changes
    }

    /**
     * Merges official crew-log rows into their entries, returning the number of changed rows plus
     * the rows that matched no entry.
     */
    fun applyCrewLogEntries(rows: List<OfficialCrewLogEntry>, db: Db): CrewLogMergeResult {
        var applied = 0
        val unmatched = ArrayList<OfficialCrewLogEntry>()
        for (r in rows) {
            val changed = applyCrewLogEntry(r, db)
            // A zero count means no entry had the key; any other count is added to applied.
            if (changed == 0) unmatched.add(r) else applied += changed
        }
        return CrewLogMergeResult(applied, unmatched)
    }

    // ==================== Aggregations ====================

    /** Fetches all entries for the logbook list, newest first. */
    fun fetchLogbookEntries(db: Db): List<LogbookListEntry> = db.query(logbookListSQL) {
        LogbookListEntry.fromRow(it)
    }

    /** Counts and logged minutes over the loggable flights. */
    fun fetchTotals(db: Db): LogbookTotals {
        // Filtering happens in memory over the full list. An entry with neither crew-log nor
        // manual minutes adds 0, and a status other than the three below counts only toward total.
        val rows = fetchLogbookEntries(db).filter { it.isLoggableFlight() }
        return LogbookTotals(
            entryCount = rows.size,
            loggedFlightMin = rows.sumOf { it.loggedFlightMin ?: 0 },
            confirmedCount = rows.count { it.status == DutyStatus.confirmed },
            flownCount = rows.count { it.status == DutyStatus.flown },
            plannedCount = rows.count { it.status == DutyStatus.planned },
        )
    }

    // -- Calendar and plan duty queries. --

    /** Every duty, flights and non-flight codes alike, in chronological order. */
    fun fetchCalendarDuties(db: Db): List<CalendarDutyEntry> = db.query(calendarDutySQL) {
        // Within a day, a duty with neither dep_utc nor briefing_utc sorts after every timed duty.
        calendarDutyEntryFromRow(it)
    }

    /** The duties of one `"yyyy-MM"` month, in chronological order. */
    fun fetchPlanDuties(yearMonth: String, db: Db): List<PlanDuty> = db.query(planMonthSQL, yearMonth) {
        // This is matched against the first seven characters of local_dep_date, so yearMonth must
        // be exactly "yyyy-MM".
        planDutyFromRow(it)
    }

    /** Up to [limit] duties from [fromDate] (`"yyyy-MM-dd"`, inclusive) forward, soonest first. */
    fun fetchUpcomingDuties(fromDate: String, limit: Int = 200, db: Db): List<PlanDuty> =
        db.query(upcomingDutiesSQL, fromDate, limit) { planDutyFromRow(it) }

    /**
     * Stores the totals of [yearMonth] in `monthly_totals`, replacing any earlier snapshot of the
     * same month.
     */
    fun upsertMonthlyTotals(yearMonth: String, totals: MonthlyTotals, db: Db) {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z, and truncating to seconds
        // drops any fraction of a second.
        val nowIso = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val row = MonthlyTotalsRow(
            yearMonth = yearMonth,
            flightHours = totals.flightHours,
            blockHours = totals.blockHours,
            workingHours = totals.workingHours,
            standbyCount = totals.standby,
            dayOffCount = totals.dayOff,
            perDiemHours = totals.perDiemHours,
            annualLeaveCount = totals.annualLeave,
            lhPerDiemHours = totals.lhPerDiemHours,
            standardPerDiemHours = totals.standardPerDiemHours,
            grabbedAt = nowIso,
        )
        // On a year_month conflict SQLite deletes the old row and inserts this one, so the
        // snapshot is replaced whole, including grabbed_at.
        db.execute(
            "INSERT OR REPLACE INTO monthly_totals (year_month, flight_hours, block_hours, " +
                "working_hours, standby_count, day_off_count, per_diem_hours, annual_leave_count, " +
                "lh_per_diem_hours, standard_per_diem_hours, grabbed_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            row.yearMonth, row.flightHours, row.blockHours, row.workingHours,
            row.standbyCount, row.dayOffCount, row.perDiemHours, row.annualLeaveCount,
            row.lhPerDiemHours, row.standardPerDiemHours, row.grabbedAt,
        )
    }

    /**
     * Fetches the stored totals for [yearMonth] (`"yyyy-MM"`), or null when no snapshot exists for
     * that month.
     */
    fun fetchMonthlyTotals(yearMonth: String, db: Db): MonthlyTotals? = db.queryOne(
        "SELECT flight_hours, block_hours, working_hours, standby_count, day_off_count,\n" +
            "       per_diem_hours, annual_leave_count, lh_per_diem_hours, standard_per_diem_hours\n" +
            "FROM monthly_totals WHERE year_month = ?",
        yearMonth,
    ) { monthlyTotalsFromRow(it) }

    // ==================== Raw grab retention ====================

    /** Stores one raw page grab, stamped with the current time truncated to seconds. */
    fun recordRawGrab(id: String, html: String, url: String, source: String, db: Db) {
        db.execute("INSERT INTO raw_grab (id, grabbed_at, source, url, html) VALUES (?, ?, ?, ?, ?)",
            id, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), source, url, html)
    }

    /**
     * Deletes every duty whose `local_dep_date` falls in `yearMonth` (`"yyyy-MM"`) and returns how
     * many rows were removed. A deletion of at least one row is recorded in the change log.
     */
    fun deleteMonth(yearMonth: String, db: Db): Int {
        // substr of the first seven characters assumes stored dates start with "yyyy-MM".
        db.execute("DELETE FROM logbook_entry WHERE substr(local_dep_date, 1, 7) = ?", yearMonth)
        // This is read straight after the DELETE, before ChangeLog.append runs statements of its
        // own that would change the count.
        val removed = db.changes
        if (removed > 0) {
            ChangeLog.append(
                kind = ChangeKind.deleted,
                title = "${ImportConfirmSummary.shortMonth(yearMonth)} ${yearMonth.take(4)} deleted",
                detail = if (removed == 1) "1 duty" else "$removed duties",
                db = db,
            )
        }
        return removed
    }

    /**
     * Deletes a still-PLANNED entry given its stable ID. Returns the number of rows removed, 0 when
     * the ID can't be parsed.
     */
    internal fun deleteScheduleEntry(key: String, db: Db): Int {
        // An unparsable ID returns before any database access.
        val entryKey = LogbookEntryKey.fromStableID(key) ?: return 0
        // The PLANNED guard means flown or confirmed entries are never deleted here, and they also
        // return 0. The key date is bound as parsed, not normalised.
        db.execute(
            "DELETE FROM logbook_entry\n" +
                "WHERE flight_no = ? AND local_dep_date = ? AND dep_airport = ? AND status = 'PLANNED'",
            entryKey.flightNo, entryKey.localDepDate, entryKey.depAirport,
        )
        return db.changes
    }

    /**
     * Lists stored raw grabs, most recent first, without loading the `html` payload —
     * `length(html)` gives the size.
     */
    fun fetchRawGrabSummaries(db: Db): List<RawGrabSummary> = db.query(
        "SELECT id, source, grabbed_at, LENGTH(html) AS bytes FROM raw_grab ORDER BY grabbed_at DESC",
    ) { RawGrabSummary.fromRow(it) }

    /** Deletes every retained raw grab and returns how many were removed. */
    fun purgeRawGrabs(db: Db): Int {
        // db.changes is read right after, so it counts only this DELETE.
        db.execute("DELETE FROM raw_grab")
        return db.changes
    }

    /**
     * Deletes all rows of the entry, raw grab, monthly totals, aircraft, change log and app
     * metadata tables.
     */
    fun wipeAllData(db: Db) {
        db.execute("DELETE FROM logbook_entry")
        db.execute("DELETE FROM raw_grab")
        db.execute("DELETE FROM monthly_totals")
        db.execute("DELETE FROM aircraft")
        db.execute("DELETE FROM change_log")
        db.execute("DELETE FROM app_meta")
    }

    // ==================== Last import ====================

    /** Stores the time of the last saved import, truncated to seconds. */
    fun recordImportSaved(at: Instant = Instant.now(), db: Db) {
        // This is a single row under 'last_import_at', replaced on each save.
        db.execute(
            "INSERT OR REPLACE INTO app_meta (key, value) VALUES ('last_import_at', ?)",
            at.truncatedTo(ChronoUnit.SECONDS).toString(),
        )
    }

    /** The stored last-import timestamp, or null if never. */
    fun fetchLastImport(db: Db): String? =
        db.stringOrNull("SELECT value FROM app_meta WHERE key = 'last_import_at'")

    /** Every stored entry as a raw record with no filtering, in chronological order. */
    fun fetchAllEntries(db: Db): List<LogbookEntryRecord> = db.query(
        "SELECT * FROM logbook_entry ORDER BY local_dep_date, dep_utc, flight_no, dep_airport",
    ) { LogbookEntryRecord.fromRow(it) }

    /** Every stored entry projected back to its schedule fields. */
    fun fetchScheduleEntries(db: Db): List<ScheduleLogbookEntry> =
        fetchAllEntries(db).map { it.scheduleProjection }

    /** The string itself, or null when it is blank. */
    private val String.nullIfBlank: String?
        get() = if (trim().isEmpty()) null else this

    /** Row query for the logbook list, newest first. */
    private val logbookListSQL = """
        SELECT
          flight_no,
          local_dep_date,
          dep_airport,
          arr_airport,
          status,
          my_qualifier,
          my_position,
          scheduled_flight_min,
          actual_flight_min,
          manual_flight_min,
          COALESCE(actual_flight_min, manual_flight_min) AS logged_flight_min,
          CASE
            WHEN actual_flight_min IS NOT NULL THEN 'Crew Log Hours'
            WHEN manual_flight_min IS NOT NULL THEN 'Manual'
            ELSE 'None'
          END AS logged_time_source,
          takeoffs,
          landings,
          autoland,
          duty_type,
          briefing_utc,
          dep_utc,
          arr_utc,
          debriefing_utc,
          off_block_utc,
          block_in_utc,
          takeoff_utc,
          landing_utc,
          actual_dep_airport,
          actual_arr_airport,
          tail_no,
          COALESCE(logged_ac_type, ac_type) AS ac_type
        FROM logbook_entry
        ORDER BY local_dep_date DESC, dep_utc DESC, flight_no, dep_airport
    """.trimIndent()

    /** Chronological duty order: local date, then departure (or briefing) time. */
    private val dutyChronologicalOrder =
        "ORDER BY local_dep_date, COALESCE(dep_utc, briefing_utc, '9999-12-31T23:59:59Z'), flight_no, dep_airport"

    /** Column list shared by the plan-duty queries. */
    private val planDutyProjection = """
        SELECT
          flight_no,
          local_dep_date,
          dep_airport,
          COALESCE(arr_airport_iata, arr_airport) AS dest_iata,
          duty_type,
          COALESCE(actual_flight_min, manual_flight_min) AS logged_flight_min,
          briefing_utc,
          debriefing_utc,
          dep_utc,
          arr_utc,
          briefing_local,
          debriefing_local,
          dep_local,
          arr_local,
          tail_no,
          non_flight_code,
          my_qualifier
        FROM logbook_entry
    """.trimIndent()

    /** Plan duties of one month. */
    private val planMonthSQL = planDutyProjection +
        "\nWHERE substr(local_dep_date, 1, 7) = ?\n" +
        dutyChronologicalOrder

    /** Plan duties from a date onward, limited. */
    private val upcomingDutiesSQL = planDutyProjection +
        "\nWHERE local_dep_date >= ?\n" +
        dutyChronologicalOrder + "\nLIMIT ?"

    /** Every duty for the calendar; projects its own column list rather than [planDutyProjection]. */
    private val calendarDutySQL = """
        SELECT
          flight_no,
          local_dep_date,
          dep_airport,
          arr_airport,
          duty_type,
          non_flight_code,
          briefing_utc,
          dep_utc,
          arr_utc,
          debriefing_utc,
          status,
          scheduled_flight_min,
          duty_meaning,
          briefing_local,
          dep_local,
          arr_local,
          debriefing_local,
          ac_type,
          tail_no,
          my_qualifier
        FROM logbook_entry
    """.trimIndent() + "\n" + dutyChronologicalOrder

    /** One `monthly_totals` row as written. */
    private data class MonthlyTotalsRow(
        val yearMonth: String,
        val flightHours: String,
        val blockHours: String,
        val workingHours: String,
        val standbyCount: Int,
        val dayOffCount: Int,
        val perDiemHours: String? = null,
        val annualLeaveCount: Int? = null,
        val lhPerDiemHours: String? = null,
        val standardPerDiemHours: String? = null,
        val grabbedAt: String,
    )
}
