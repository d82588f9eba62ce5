package com.caldazo.core

/**
 * What changed per duty between the two imports of a schedule update.
 */
object ScheduleChangeList {

    /**
     * Per-field differences between a duty's pre- and post-import copies,
     * ORDERED: schedule times first, then destination, tail, aircraft,
     * position, qualifier, flight time, duty type and code. Empty = the duty
     * matches what the schedule already had.
     *
     * Report/debrief rows only count when the new copy has a local or UTC time.
     */
    fun fieldChanges(from: ScheduleLogbookEntry, to: ScheduleLogbookEntry): List<FieldChange> {
        val out = mutableListOf<FieldChange>()
        val lineRows = listOf(
            TimePair("report", from.briefingLocal, to.briefingLocal, from.briefingUTC, to.briefingUTC),
            TimePair("dep", from.depLocal, to.depLocal, from.depUTC, to.depUTC),
            TimePair("arr", from.arrLocal, to.arrLocal, from.arrUTC, to.arrUTC),
            TimePair("debrief", from.debriefingLocal, to.debriefingLocal, from.debriefingUTC, to.debriefingUTC),
        )
        for (row in lineRows) {
            // Only report and debrief are skipped; a dep or arr cleared in the new copy still
            // shows as a change to "—".
            if ((row.label == "report" || row.label == "debrief")
                && row.toLocal.isNullOrEmpty() && row.toUtc.isNullOrEmpty()
            ) continue // no new report/debrief time: skip the row
            // Minute-normalized, so a seconds-only or "T"-versus-space difference is not a change.
            val a = normalizedLocal(row.fromLocal)
            val b = normalizedLocal(row.toLocal)
            // UTC is checked only when the local clocks agree, so one row never yields both a
            // local and a UTC change. "2026-09-05T07:20:00Z" shows as "07:20Z".
            if (a != b) {
                val (sa, sb) = shown(a, b)
                addChange(out, row.label, sa, sb)
            } else if (row.fromUtc != row.toUtc) {
                // Local clocks identical but the stored UTC instant moved:
                // shown as the UTC clocks, Z-suffixed.
                addChange(
                    out,
                    "${row.label} (UTC)",
                    utcClock(row.fromUtc)?.let { "${it}Z" },
                    utcClock(row.toUtc)?.let { "${it}Z" },
                )
            }
        }
        // The IATA code is preferred, with a fallback to arrAirport, so the same airport stored in
        // the two forms counts as changed.
        addChange(
            out,
            "to",
            from.arrAirportIATA ?: from.arrAirport,
            to.arrAirportIATA ?: to.arrAirport,
        )
        addChange(out, "tail", from.tailNo, to.tailNo)
        addChange(out, "aircraft", from.acType, to.acType)
        addChange(out, "position", from.myPosition, to.myPosition)
        addChange(out, "qualifier", from.myQualifier, to.myQualifier)
        addChange(
            out, "flight time",
            from.scheduledFlightMin?.let { hhmm(it) },
            to.scheduledFlightMin?.let { hhmm(it) },
        )
        addChange(out, "duty", from.dutyType, to.dutyType)
        addChange(out, "code", from.nonFlightCode, to.nonFlightCode)
        return out
    }

    private fun addChange(out: MutableList<FieldChange>, label: String, from: String?, to: String?) {
        // Null and empty both become "—", so going from null to "" adds nothing.
        val fromText = from.takeUnless { it.isNullOrEmpty() } ?: "—"
        val toText = to.takeUnless { it.isNullOrEmpty() } ?: "—"
        if (fromText != toText) out.add(FieldChange(label, fromText, toText))
    }

    /** One schedule duty that changed between the two imports, or null when nothing changed. */
    fun dutyChange(from: ScheduleLogbookEntry, to: ScheduleLogbookEntry): DutyChange? {
        val changes = fieldChanges(from, to)
        if (changes.isEmpty()) return null
        // Keyed and titled by the new copy.
        return DutyChange(scheduleKey(to), dutyTitle(to), changes)
    }

    /** Flight number and the leg's LOCAL departure date. */
    fun dutyTitle(e: ScheduleLogbookEntry): String =
        "${plainNonFlightCode(e.flightNo)} · ${ImportConfirmSummary.shortDate(e.localDepDate)}"

    /** Title for a GONE duty, recovered from its stable id's pieces. */
    fun removedLabel(
        key: String,
        icao: Map<String, String> = AirportICAO.bundled(),
    ): String {
        // An id that does not parse is shown as the key itself.
        val k = LogbookEntryKey.fromStableID(key) ?: return key
        val code = LogbookEntryRepository.spineAirport(k.depAirport, icao)
        return "${plainNonFlightCode(k.flightNo)} · ${ImportConfirmSummary.shortDate(k.localDepDate)} · $code"
    }

    // MARK: - Time comparison

    /** Local-clock strings minute-normalized ("T"→" ", first 16 chars) so
     *  "2026-09-05T09:20" == "2026-09-05 09:20:15". Nulls and empties become null. */
    internal fun normalizedLocal(s: String?): String? =
        if (s.isNullOrEmpty()) null else s.replace("T", " ").take(16)

    private class TimePair(
        val label: String,
        val fromLocal: String?,
        val toLocal: String?,
        val fromUtc: String?,
        val toUtc: String?,
    )

    /**
     * Last five chars of the normalized form, e.g. "2026-09-05 09:20" → "09:20".
     */
    private fun shownClock(s: String?): String? = s?.takeLast(5)

    private fun shownDated(s: String?): String? = s?.let {
        "${ImportConfirmSummary.shortDate(it.take(10))} ${it.takeLast(5)}"
    }

    /** Same local day → clocks only; otherwise → dates with clocks. */
    private fun shown(a: String?, b: String?): Pair<String?, String?> =
        if (a != null && b != null && a.take(10) == b.take(10)) {
            shownClock(a) to shownClock(b)
        } else {
            shownDated(a) to shownDated(b)
        }

    /** UTC clock from an ISO-8601 UTC instant. */
    private fun utcClock(utc: String?): String? =
        if (utc != null && utc.length >= 16) utc.drop(11).take(5) else utc
}
