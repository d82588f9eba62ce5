package com.caldazo.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Turns raw [ChangeLogRow] events into the two views the Change Log screen shows.
 *
 * [runs] groups events by their import transaction, in the loaded row order. [lines] rolls a long
 * import's "added" / "got official hours" lines up into one collapsed summary, while leaving genuine
 * per-duty edits (changed/crew/removed) individual.
 */
object ChangeLogPresentation {

    /** At-or-above this many rows of a kind in one import run, the line view collapses them into a
     *  single summary line. Below it, each stays its own line. */
    const val collapseFrom: Int = 4

    /** Display lines — the unit the detail card renders one line for. With [collapse] true (the default)
     *  at-or-above-[collapseFrom] same-import `added`/`hours` rows roll up to one label; with it false
     *  every event is its own line. */
    fun lines(from: List<ChangeLogRow>, collapse: Boolean = true): List<ChangeLogLine> {
        /** Grouping key for roll-ups — an `added` or `hours` kind within one import run. Other kinds
         *  (changed/crew/removed) always stay individual so a real edit is never hidden behind a summary. */
        data class Group(val kind: ChangeKind, val run: String)

        fun ChangeLogRow.line() =
            ChangeLogLine(id, at, kind, stableID, title, detail, runID)

        // Rows without a runID never group, even if they are added or hours rows, so plain events
        // are never rolled up.
        fun ChangeLogRow.group(): Group? = runID?.takeIf { kind == ChangeKind.added || kind == ChangeKind.hours }?.let { Group(kind, it) }

        if (!collapse) return from.map { it.line() }
        val groups = from.mapNotNull { r -> r.group()?.let { g -> g to r } }
            .groupBy({ it.first }, { it.second })
        // Groups of 1–3 rows are left out of rollup, so their rows fall through to individual
        // lines below.
        val rollup = groups.filterValues { it.size >= collapseFrom }
        val emitted = HashSet<Group>()
        val out = ArrayList<ChangeLogLine>()
        for (r in from) {
            val g = r.group()
            val members = g?.let { rollup[it] }
            when {
                // The summary is emitted only for a group's first row, so it sits at that row's
                // position and takes its id and time. Later members add nothing. stableID is null
                // because the line covers several duties.
                g != null && members != null -> if (emitted.add(g)) out += ChangeLogLine(
                    id = r.id, at = r.at, kind = r.kind, stableID = null,
                    title = "${members.size} duties ${if (g.kind == ChangeKind.added) "added" else "got official hours"}",
                    detail = span(members), runID = r.runID,
                )
                else -> out += r.line()
            }
        }
        return out
    }

    /** Events grouped into import/edit transactions, in the given row order. */
    fun runs(from: List<ChangeLogRow>): List<ChangeLogRun> =
        // runID when present; else the row's own id so a plain event forms its own run.
        from.groupBy { it.runID ?: "row-${it.id}" }.map { (key, g) ->
            val isRun = g.first().runID != null
            // Events are passed to duties reversed, so a duty's id comes from its last loaded row,
            // and kind ties favour later rows.
            ChangeLogRun(
                id = key,
                isImport = isRun,
                at = g.first().at,
                summary = if (isRun) summary(g) else "",
                span = if (isRun) span(g) else "",
                duties = duties(g.reversed()),
            )
        }

    /** Position of [kind] in the display precedence (changed=0…deleted=6); unknown kinds rank last. */
    internal fun rank(kind: ChangeKind): Int = precedence.indexOf(kind).let { if (it < 0) precedence.size else it }
    /**
     * List order is the rank, so reordering it changes which kind represents a duty and how duties
     * sort.
     */
    private val precedence = listOf(
        ChangeKind.changed, ChangeKind.crew, ChangeKind.removed, ChangeKind.added,
        ChangeKind.hours, ChangeKind.confirmed, ChangeKind.deleted,
    )

    /** Collapse a run's events to one line per duty — most-important kind, sorted by precedence
     *  (changed → crew → removed → added → …), title-cased changes. */
    private fun duties(events: List<ChangeLogRow>): List<ChangeLogDuty> =
        events.groupBy { it.stableID ?: "row-${it.id}" }.values.map { dutyEvents ->
            val rep = dutyEvents.minBy { rank(it.kind) }   // most-important kind, first wins on ties (groupBy insertion)
            ChangeLogDuty(
                id = dutyEvents.first().id, stableID = rep.stableID, kind = rep.kind, title = rep.title,
                // Per-field edits (changed/crew, a " · " list) split into bullets; add/remove/hours/confirm
                // carry one signal each.
                changes = dutyEvents.flatMap { e ->
                    val raw = if (e.kind == ChangeKind.changed || e.kind == ChangeKind.crew) e.detail.split(" · ") else listOf(e.detail)
                    // Empty segments are dropped, so a row with an empty detail contributes no
                    // bullet.
                    raw.filter { it.isNotEmpty() }.map { it.replaceFirstChar { c -> c.uppercase() } }   // title case
                },
            )
        }.sortedBy { rank(it.kind) }

    /** Count phrase in a fixed display order — added · changed · removed · crew · hours (not
     *  [precedence]); empty kinds omitted. */
    private fun summary(events: List<ChangeLogRow>): String {
        val counts = events.groupingBy { it.kind }.eachCount()
        // confirmed and deleted are counted but have no label, so they never appear in the phrase.
        return listOf(
            ChangeKind.added to "added",
            ChangeKind.changed to "changed",
            ChangeKind.removed to "removed",
            ChangeKind.crew to "crew changed",
            ChangeKind.hours to "got official hours",
        ).mapNotNull { (kind, label) -> counts[kind]?.let { "$it $label" } }.joinToString(" · ")
    }

    /** The months the events span ("Jul 2026", "Jun – Jul 2026", "Dec 2025 – Jan 2026"); without duty
     *  keys, falls back to the rows' titles, or `""` when there are none. */
    private fun span(events: List<ChangeLogRow>): String {
        // Rows without a stableID, or whose key gives null, add no month. If none remain, the
        // title fallback below is used.
        val ds = events.mapNotNull { it.stableID?.let { sid -> LogbookEntryKey.fromStableID(sid) } }
            .map { it.localDepDate.take(7) }.sorted()   // "YYYY-MM"; ISO → monthly sort equals chronological
        val first = ds.firstOrNull()
        val last = ds.lastOrNull()
        if (first != null && last != null) {
            val sy = first.take(4)
            val ey = last.take(4)
            // Month name (not number) + the year displayed once in the right place,
            // collapsing to a single period when it spans one month.
            return when {
                first == last -> "${spanName(first)} $sy"
                // For example, "2026-06" and "2026-07" give "Jun – Jul 2026", with the year shown
                // once.
                sy == ey -> "${spanName(first)} – ${spanName(last)} $ey"
                else -> "${spanName(first)} $sy – ${spanName(last)} $ey"
            }
        }
        // Fallback: several plain rows span "last – first"; otherwise the single row's title.
        return if (events.size > 1) "${events[events.size - 1].title} – ${events[0].title}"
        else events.firstOrNull()?.title ?: ""
    }

    /** Month name — "2026-07" → "Jul". Delegates to [ImportConfirmSummary.shortMonth]. */
    private fun spanName(yyyymm: String): String = ImportConfirmSummary.shortMonth(yyyymm)

    /** Exact "25 Jul 12:34" label for a change-log timestamp. A non-ISO-8601 input falls back to the raw
     *  string verbatim. */
    fun stamp(iso: String, zone: ZoneId): String = runCatching {
        // Locale.ENGLISH keeps month abbreviations the same whatever the device locale.
        val fmt = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH)   // English, not the device locale
        // Instant.parse needs a zone or offset such as "Z". Otherwise it throws, and runCatching
        // returns the raw string.
        fmt.format(Instant.parse(iso).atZone(zone))
    }.getOrDefault(iso)
}
