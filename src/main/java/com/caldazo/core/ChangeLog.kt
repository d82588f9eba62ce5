package com.caldazo.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale

internal object ChangeLog {

    /** The change log keeps at most this many of its newest entries. */
    const val retentionCap = 2000

    /** Append one entry, then trim the log to the newest [retentionCap] rows. */
    fun append(
        kind: ChangeKind,
        stableID: String? = null,
        title: String,
        detail: String = "",
        runID: String? = null,
        at: Instant = Instant.now(),
        db: Db,
    ) {
        db.execute(
            "INSERT INTO change_log (at, kind, stable_id, title, detail, run_id) VALUES (?, ?, ?, ?, ?, ?)",
            at.truncatedTo(ChronoUnit.SECONDS).toString(),
            kind.rawValue, stableID, title, detail, runID,
        )
        // Read straight after the insert so the id belongs to this entry and not to a later
        // statement.
        val rowID = db.lastInsertRowId
        // Keeps only rows whose id is within retentionCap of the new row. For example, new id 2500
        // deletes ids up to 500 and keeps 501 to 2500. While the new id is at most 2000 the bound
        // is zero or less, so nothing is deleted.
        db.execute("DELETE FROM change_log WHERE id <= ?", rowID - retentionCap)
    }

    /** Grouped counts of the entries one run produced ("2 added · 1 changed").
     *  Order follows added, changed, removed, crew changed. */
    fun runSummary(runID: String, db: Db): String {
        val counts = db.query(
            "SELECT kind, COUNT(*) AS n FROM change_log WHERE run_id = ? GROUP BY kind",
            runID,
        ) { it.string("kind") to it.int("n") }.toMap()
        // Only these four kinds are counted; any other kind logged under the run, such as
        // confirmed, is left out of the summary.
        val parts = listOf(
            ChangeKind.added to "added",
            ChangeKind.changed to "changed",
            ChangeKind.removed to "removed",
            ChangeKind.crew to "crew changed",
        ).mapNotNull { (kind, word) -> counts[kind.rawValue]?.let { "$it $word" } }
        return if (parts.isEmpty()) noChangesSummary else parts.joinToString(" · ")
    }

    const val noChangesSummary = "no changes"

    fun fetchRecent(limit: Int, db: Db): List<ChangeLogRow> = db.query(
        "SELECT * FROM change_log ORDER BY id DESC LIMIT ?", limit,
    ) { ChangeLogRow.fromRow(it) }

    fun fetch(stableID: String, db: Db): List<ChangeLogRow> = db.query(
        "SELECT * FROM change_log WHERE stable_id = ? ORDER BY id DESC", stableID,
    ) { ChangeLogRow.fromRow(it) }

    // ── Confirmation ─────────────────────────────────────────────────────

    /** Append the lifecycle entry for a duty confirmed on evaeagle, keyed by
     *  its normalized flight number, date and departure. */
    fun appendConfirmed(
        page: ConfirmDutyPage, at: Instant = Instant.now(), db: Db,
    ) {
        // Spaces are stripped so "AB 12" and "AB12" give the same key.
        val key = LogbookEntryKey(
            page.flight.replace(" ", ""),
            normalizedDatabaseDate(page.date),
            page.departure,
        )
        append(
            ChangeKind.confirmed, key.stableID, title(key),
            "Confirmed on evaeagle · ${page.departure} → ${page.arrival}",
            at = at, db = db,
        )
    }

    // ── Wording ──────────────────────────────────────────────────────────

    /** Entry title: flight number and short departure date. */
    internal fun title(key: LogbookEntryKey): String =
        "${key.flightNo} · ${ImportConfirmSummary.shortDate(key.localDepDate)}"

    /** Field changes joined into one sentence with its first letter capitalised. */
    internal fun detail(fields: List<FieldChange>): String {
        val text = fields.joinToString(" · ") { it.text }
        // take and drop are safe on an empty string, which stays empty. Locale.ROOT keeps the
        // capital letter the same whatever the device locale.
        return text.take(1).uppercase(Locale.ROOT) + text.drop(1)
    }

    /** Describes crew roster changes between stored and incoming cards; null
     *  when either side has no identified crew or nothing changed. */
    internal fun crewChange(
        stored: List<CrewMemberRecord>,
        incoming: List<CrewCard>,
    ): String? {
        // Members without a company ID can't be matched across sides, so they are ignored
        // entirely.
        val storedCards = stored.filter { !it.companyID.isNullOrEmpty() }
        val incomingCards = incoming.filter { it.companyID.isNotEmpty() }
        if (storedCards.isEmpty() || incomingCards.isEmpty()) return null

        val storedIDs = storedCards.mapNotNull { it.companyID }.toSet()
        val incomingIDs = incomingCards.map { it.companyID }.toSet()

        val added = incomingCards.filter { it.companyID !in storedIDs }.toMutableList()
        val removed = storedCards.filter { (it.companyID ?: "") !in incomingIDs }.toMutableList()

        // Swap: the seat is unambiguous when exactly one added and one removed
        // card share a position.
        val swaps = mutableListOf<String>()
        // Positions are copied before the loop because added shrinks inside it. A repeated
        // position is visited again but then finds nothing.
        for (position in added.map { it.position }) {
            val newHere = added.filter { it.position == position }
            // A null stored position counts as empty, so it can pair with an incoming card that
            // has an empty position.
            val oldHere = removed.filter { (it.position ?: "") == position }
            if (newHere.size == 1 && oldHere.size == 1) {
                swaps.add("${crewSeat(position)}: ${crewName(oldHere[0].nameEN)} → ${crewName(newHere[0].englishName)}")
                // Swapped members are taken out here so they don't also appear under Joined or
                // Left.
                added.removeAll { it.position == position }
                removed.removeAll { (it.position ?: "") == position }
            }
        }

        // A member kept but whose seat moved.
        val moved = incomingCards.mapNotNull { incomingCard ->
            val storedCard = storedCards.find { it.companyID == incomingCard.companyID } ?: return@mapNotNull null
            // Only members kept on both sides reach this point. A null stored seat compares as
            // empty, so null versus empty is not reported as a move.
            val from = storedCard.position ?: ""
            if (from == incomingCard.position) return@mapNotNull null
            val name = crewName(incomingCard.englishName)
            val fromSeat = storedCard.position ?: "—"
            val toSeat = incomingCard.position.ifEmpty { "—" }
            "$name: $fromSeat → $toSeat"
        }

        val joined = if (added.isEmpty()) null
        else "Joined: ${added.joinToString(", ") { crewWho(it.position, it.englishName) }}"
        val left = if (removed.isEmpty()) null
        else "Left: ${removed.joinToString(", ") { crewWho(it.position, it.nameEN) }}"

        // Sentences come in this order: swaps, moves, joined, left.
        val sentences = swaps + moved + listOfNotNull(joined, left)
        return if (sentences.isEmpty()) null else sentences.joinToString(" · ")
    }

    private fun crewWho(position: String?, name: String?): String {
        val who = listOfNotNull(position, name).filter { it.isNotEmpty() }.joinToString(" ")
        return who.ifEmpty { "crew member" }
    }

    private fun crewName(name: String?): String =
        if (name.isNullOrEmpty()) "crew member" else name

    private fun crewSeat(position: String): String = when {
        position.isEmpty() -> "—"
        position.uppercase() == "PIC" -> "Captain"
        else -> position
    }

    // ── Replacements ─────────────────────────────────────────────────────

    /**
     * Replaced duties: newly-added entries paired 1:1 with newly-removed
     * entries by date. Pure.
     */
    internal fun replacements(
        removed: List<ScheduleLogbookEntry>,
        added: List<ScheduleLogbookEntry>,
    ): List<Pair<ScheduleLogbookEntry, ScheduleLogbookEntry>> {
        val removedByDate = removed.groupBy { normalizedDatabaseDate(it.localDepDate) }
        val addedByDate = added.groupBy { normalizedDatabaseDate(it.localDepDate) }
        // A date pairs only when it has exactly one removed and one added entry. Two additions on
        // one date, or a date with no removal, give no pair.
        return added.mapNotNull { entry ->
            val date = normalizedDatabaseDate(entry.localDepDate)
            val gone = removedByDate[date].orEmpty()
            val arrived = addedByDate[date].orEmpty()
            if (gone.size == 1 && arrived.size == 1) gone[0] to entry else null
        }
    }

    /**
     * Field-level changes between a replaced pair: flight or duty code,
     * origin, then the shared differ's remaining fields.
     */
    internal fun replacementFields(
        from: ScheduleLogbookEntry,
        to: ScheduleLogbookEntry,
    ): List<FieldChange> {
        val out = mutableListOf<FieldChange>()

        val fromFlight = plainNonFlightCode(from.flightNo)
        val toFlight = plainNonFlightCode(to.flightNo)
        // The label is "flight" only when both sides are flights; otherwise it is "duty".
        val bothFlights = DutyKind(from.dutyType) == DutyKind.Flight &&
            DutyKind(to.dutyType) == DutyKind.Flight
        if (fromFlight != toFlight) {
            out.add(FieldChange(if (bothFlights) "flight" else "duty", fromFlight, toFlight))
        }
        // The IATA code is preferred, falling back to the airport field when it is null.
        val fromOrigin = from.depAirportIATA ?: from.depAirport
        val toOrigin = to.depAirportIATA ?: to.depAirport
        if (fromOrigin != toOrigin) out.add(FieldChange("from", fromOrigin, toOrigin))

        // Duty and code changes are already covered by the clause above.
        out.addAll(
            ScheduleChangeList.fieldChanges(from, to)
                .filter { it.label != "duty" && it.label != "code" },
        )
        return out
    }
}
