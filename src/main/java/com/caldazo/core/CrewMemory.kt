package com.caldazo.core

/**
 * The crew member tap card's "Shared duties". The goal is to find EVERY logentry containing
 * the crewmember and display.
 *
 * - the crewmember table rows are matched against the crew member's company ID.
 * - each matching row is joined to its logbook entry by the logbook entry key.
 */
object CrewMemory {

    /** Tabs and space separators only, from both ends. */
    private fun trimWhitespaces(s: String): String =
        s.trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }

    /** Confirmed = a row at that exact duty in `crew_member`; single company id only. */
    fun sharedDuties(
        companyID: String,
        today: String,
        current: LogbookEntryKey? = null,
        db: Db,
    ): SharedDuties {
        // An empty id returns nothing rather than matching rows whose company id is empty.
        if (companyID.isEmpty()) return SharedDuties(emptyList(), emptyList())

        class Hit(
            val key: LogbookEntryKey,
            val dutyType: String,
            val depIATA: String?,
            val arrIATA: String?,
            val code: String?,
            val position: String,
        )

        // A crew member listed more than once on one duty yields several rows with the same key,
        // which are merged below. Rows arrive newest date first.
        val hits = db.query(
            """
            SELECT e.flight_no, e.local_dep_date, e.dep_airport, e.dep_airport_iata, e.arr_airport_iata,
                   e.duty_type, e.non_flight_code, c.position
            FROM crew_member c
            JOIN logbook_entry e ON e.flight_no = c.flight_no
                AND e.local_dep_date = c.local_dep_date AND e.dep_airport = c.dep_airport
            WHERE c.company_id = ?
            ORDER BY e.local_dep_date DESC, e.dep_local DESC, e.flight_no
            """.trimIndent(),
            companyID,
        ) { r ->
            Hit(
                key = LogbookEntryKey(r.string("flight_no"), r.string("local_dep_date"), r.string("dep_airport")),
                dutyType = r.string("duty_type"),
                depIATA = r.stringOrNull("dep_airport_iata"),
                arrIATA = r.stringOrNull("arr_airport_iata"),
                code = r.stringOrNull("non_flight_code"),
                position = trimWhitespaces(r.stringOrNull("position").orEmpty()),
            )
        }

        // First-seen order of duties, and the merged duty per key.
        val order = ArrayList<LogbookEntryKey>()
        val byKey = HashMap<LogbookEntryKey, SharedDuty>()

        for (h in hits) {
            var p = h.position
            val existing = byKey[h.key]
            if (existing != null) {
                // appending a position not yet listed for an already seen duty
                if (p.isEmpty()) {
                    // A blank position on a repeat row adds nothing to the merged duty.
                    continue
                }
                // Positions are stored joined with " / ", so each part is split and trimmed before
                // comparing. For example, "CA / FO" followed by a repeat "FO" is skipped.
                val trimmedPos = existing.position.split("/").map { trimWhitespaces(it) }
                if (p in trimmedPos) {
                    continue
                }
                // An empty stored position is replaced, not prefixed: "" then "FO" gives "FO",
                // while "CA" then "FO" gives "CA / FO".
                p = if (existing.position.isNotEmpty()) { "${existing.position} / $p" }
                else {
                    p
                }
                byKey[h.key] = SharedDuty(
                    key = h.key,
                    kind = existing.kind,
                    label = existing.label,
                    route = existing.route,
                    position = p,
                    isCurrent = existing.isCurrent
                )
                continue
            }
            val kind = DutyKind(h.dutyType)
            var route = h.depIATA ?: h.key.depAirport
            if (kind.isFlightType && !h.arrIATA.isNullOrEmpty()) {
                route += " → ${h.arrIATA}"
            }
            // The label is the flight number for flights. Otherwise it is the non-flight code,
            // then the duty type when there is no flight number.
            val label = when {
                kind.isFlightType -> {
                    h.key.flightNo
                }
                !h.code.isNullOrEmpty() -> {
                    h.code
                }
                h.key.flightNo.isEmpty() -> {
                    h.dutyType
                }
                else -> h.key.flightNo
            }
            byKey[h.key] = SharedDuty(
                key = h.key,
                kind = kind,
                label = label,
                route = route,
                position = p,
                isCurrent = h.key == current
            )
            order.add(h.key)
        }

        // Each key was added to order once, at its first and newest row, so this list stays newest
        // first.
        val duties: List<SharedDuty> = order.mapNotNull { byKey[it] }

        // upcoming = today or later, soonest first; past = earlier, most recent first.
        val upcoming = duties.filter { it.key.localDepDate >= today }.reversed()
        // Dates compare as strings, so today must be in the same format as local_dep_date.
        val past = duties.filter { it.key.localDepDate < today }

        return SharedDuties(upcoming = upcoming, past = past)
    }

    /** count for a crew member card. */
    fun togetherCounts(companyIDs: List<String>, today: String, db: Db): Map<String, Int> =
        companyIDs.toSet().filter { it.isNotEmpty() }
            .associateWithTo(HashMap()) { sharedDuties(it, today, db = db).count }

    /** One duty in plain English, never a count on its own; 0 → no badge. */
    fun togetherLabel(count: Int): String? = when {
        count <= 0 -> null
        count == 1 -> "1 duty together"
        else -> "$count duties together"
    }
}
