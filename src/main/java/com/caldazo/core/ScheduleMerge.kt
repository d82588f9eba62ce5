/*
 * Turns a parsed schedule grid plus fetched pages into a list of MergedDuty values: one per grid
 * flight, then one per grid non-flight. Flight Detail pages are indexed by a
 * "flightNo|date|arrival" key built from their URL parameters, and each grid flight rebuilds the
 * same key from its own row to find its page. Duty summaries are indexed by URL and reached
 * through a non-flight's detailURL. Local times are converted to UTC through the timezones map for
 * the relevant airport. Once every duty is added, non-flights that share a key are renamed in
 * place.
 */
package com.caldazo.core

/**
 * Merges the schedule grid with per-flight Flight Detail pages and per-duty summaries into
 * a duty list. A flight without its detail page, owner crew card or times is an error,
 * never an empty duty.
 */
object ScheduleMerge {

    /**
     * The URL's query parameters, not the HTML, supply the matching keys for a page.
     */
    data class DutiesResult(val html: String, val url: String)

    @Throws(ScheduleParseError::class)
    fun duties(
        grid: ParsedGrid,
        details: List<DutiesResult>,
        dutyDetails: List<DutiesResult> = emptyList(),
        companyID: String,
        base: String,
        timezones: Map<String, String>,
        rawHTMLRef: String?,
        /** > 0 so the import diff's disappearance rule may prune this duty. */
        parserVersion: Int = 3,
    ): List<MergedDuty> {
        // Detail pages keyed by flight number, departure date and arrival airport.
        val flightDetails = details.associate {
            val d = FlightDetailParser.parse(it.html, it.url)
            // The airline code falls back to "BR" when the URL has no AirlineCode, and
            // FltStartDate falls back to an empty date.
            val flightNo = normalizedFlightNo(it.url)
            // If two pages produce the same key, associate keeps the last one.
            val date = HTMLRegex.urlParam(it.url, "FltStartDate") ?: ""
            "$flightNo|${normalizedDatabaseDate(date)}|${HTMLRegex.urlParam(it.url, "EndAP") ?: d.arr}" to d
        }
        val dutySummaries = mutableMapOf<String, ParsedDutyDetail>()
        for ((html, url) in dutyDetails) {
            val summary = DutySummaryParser.parse(html, url)
            // A summary with no owner card for companyID is dropped, so a non-flight pointing to
            // it is built from the grid alone.
            if (summary.owner(companyID) != null) dutySummaries[url] = summary
        }
        val out = mutableListOf<MergedDuty>()

        for (f in grid.flights) {
            // This must match the key format built for detail pages exactly, or the lookup below
            // fails and the whole import throws.
            val key = "${f.flightNo}|${normalizedDatabaseDate(f.localDepDate)}|${f.arrAirport}"
            val d = flightDetails[key]
                ?: throw ScheduleParseError("Missing Flight Detail for ${f.flightNo} ${f.localDepDate} EndAP=${f.arrAirport}.")
            val crew = d.owner(companyID)
                ?: throw ScheduleParseError("Missing owner crew card for $companyID: ${d.url}")

            val depLoc = d.dep
            val arrLoc = d.arr
            // No time → no duty.
            if (d.departure.isEmpty() || d.arrival.isEmpty()) {
                throw ScheduleParseError("The page for ${f.flightNo} on ${f.localDepDate} has no departure or arrival time.")
            }

            // The first part of the aircraft string is the type and the second is the tail, so
            // "X/Y" gives type X and tail Y, while "X" alone gives type X and no tail.
            val (type, tail) = splitAircraftTail(d.aircraftTail)

            // The departure and arrival airports are each passed twice, filling two positional
            // slots with the same value.
            val entry = ScheduleLogbookEntry(
                d.flightNo.ifEmpty { f.flightNo },
                d.depDateKey(f.localDepDate),
                depLoc, depLoc,
                arrLoc, arrLoc,
                ScheduleTime.localISO(d.briefing),
                ScheduleTime.localISO(d.departure),
                ScheduleTime.localISO(d.arrival),
                ScheduleTime.localISO(d.debriefing),
                utc(d.briefing, d.dep, timezones),
                utc(d.departure, d.dep, timezones),
                utc(d.arrival, d.arr, timezones),
                utc(d.debriefing, d.arr, timezones),
                ScheduleTime.minutes(d.flightTime),
                tail,
                type,
                crew.position,
                crew.qualifier,
                DutyKind.Flight.dutyTypeString,
                null,
                null,
                status = DutyStatus.planned,
                parserVersion = parserVersion,
                rawHTMLRef = rawHTMLRef,
                source = EntrySource.portal,
            )

            // Departure must precede arrival, and a briefing must not come after departure.
            val dep = entry.depUTC; val arr = entry.arrUTC
            // This check runs only when both UTC times resolved.
            if (dep != null && arr != null) {
                val brf = entry.briefingUTC
                // UTC strings are compared as text, so the ordering relies on a single fixed-width
                // format. A briefing equal to departure is allowed.
                val consistent = dep < arr && (brf == null || brf <= dep)
                if (!consistent)
                    throw ScheduleParseError("The times on the page for ${f.flightNo} on ${f.localDepDate} do not add up.")
            }
            out += MergedDuty(entry, crew = d.crew)
        }

        // Non-flight duties; a summary whose times do not resolve is ignored.
        val flightCount = out.size
        /**
         * Non-flights start at index flightCount, which is the boundary handed to the renaming
         * step.
         */
        for (g in grid.nonFlights) {
            val summary = g.detailURL?.let(dutySummaries::get)?.takeIf {
                try {
                    // These two conversions are only a probe whose results are discarded. A
                    // summary survives only if both briefing and debriefing resolve without error.
                    utc(it.briefing, it.baseKey(base), timezones)
                    utc(it.debriefing, it.baseKey(base), timezones)
                    true
                } catch (e: ScheduleParseError) {
                    false
                }
            }
            val dutyBase = summary?.baseKey(base) ?: base
            val range = g.timeRange?.let {
                try {
                    // Unlike flights, a time range that fails to parse leaves the duty without
                    // times instead of failing the import.
                    ScheduleTime.splitRange(it, g.localDepDate, dutyBase, timezones)
                } catch (e: ScheduleParseError) {
                    null
                }
            }
            out += MergedDuty(
                ScheduleLogbookEntry(
                    g.code,
                    normalizedDatabaseDate(g.localDepDate),
                    dutyBase,
                    dutyBase,
                    null,
                    null,
                    summary?.let { ScheduleTime.localISO(it.briefing) },
                    range?.depLocal,
                    range?.arrLocal,
                    summary?.let { ScheduleTime.localISO(it.debriefing) },
                    utc(summary?.briefing ?: "", dutyBase, timezones),
                    range?.depUTC,
                    range?.arrUTC,
                    utc(summary?.debriefing ?: "", dutyBase, timezones),
                    null,
                    nonEmpty(summary?.simulator) ?: nonEmpty(g.simulator),
                    null,
                    null,
                    null,
                    g.dutyType,
                    g.code,
                    null,
                    g.session,
                    nonEmpty(summary?.dutyTitle) ?: g.meaning.ifEmpty { null },
                    g.detailURL,
                    status = DutyStatus.planned,
                    parserVersion = parserVersion,
                    rawHTMLRef = rawHTMLRef,
                    source = EntrySource.portal,
                ),
                crew = summary?.crew,
            )
        }

        /**
         * This runs after every non-flight is added, so each group holds all duties sharing a key.
         */
        separateSameKeyNonFlights(out, from = flightCount)
        return out
    }

    /** Non-flights from `from` on that share flightNo|date|base are told apart in place:
     * ordered by departure, the first keeps its code and each further one gets "@" plus its
     * departure time (HHMM), or its 1-based position when that time is missing or taken. */
    private fun separateSameKeyNonFlights(out: MutableList<MergedDuty>, from: Int) {
        // LinkedHashMap keeps groups in first-seen order, and each group holds indices into out.
        val byKey = LinkedHashMap<String, MutableList<Int>>()
        for (i in from until out.size) {
            val e = out[i].entry
            byKey.getOrPut("${e.flightNo}|${e.localDepDate}|${e.depAirport}") { mutableListOf() } += i
        }
        for (indices in byKey.values) {
            if (indices.size <= 1) continue
            // Duties with a departure sort before those without one. Ties fall back to the
            // original index, which keeps the order stable.
            val sorted = indices.sortedWith { x, y ->
                val dx = out[x].entry.depLocal; val dy = out[y].entry.depLocal
                if (dx != null && dy != null) {
                    if (dx != dy) dx.compareTo(dy) else x.compareTo(y)
                } else if (dx != null) -1
                else if (dy != null) 1
                else x.compareTo(y)
            }
            val taken = mutableSetOf<String>()
            // drop(1) leaves the earliest duty with its plain code, and position is 0-based, hence
            // the +1 below.
            for ((position, idx) in sorted.withIndex().drop(1)) {
                val dep = out[idx].entry.depLocal
                // This assumes depLocal ends in "HH:MM:SS". For example, "…T07:30:00" becomes
                // "07:30:00", then "07:30", then "0730".
                val slot = dep?.takeLast(8)?.take(5)?.replace(":", "")
                val token = if (slot != null) {
                    // Suppose three duties at 06:00, 07:30 and 07:30. The first keeps its code,
                    // the second gets "@0730", and the third finds "0730" taken and gets "@3".
                    if (taken.add(slot)) slot else null
                } else null
                val t = token ?: (position + 1).toString()
                // Both suffix forms are all digits, so plainNonFlightCode strips either one back
                // to the plain code.
                out[idx].entry.flightNo = out[idx].entry.flightNo + "@" + t
            }
        }
    }

    @Throws(ScheduleParseError::class)
    private fun utc(value: String, airport: String, tz: Map<String, String>): String? {
        val s = ScheduleTime.localToUTC(value, airport, tz)
        // An empty conversion result becomes null, while a ScheduleParseError from the conversion
        // propagates to the caller.
        return s.ifEmpty { null }
    }

    private fun nonEmpty(value: String?): String? = if (value.isNullOrEmpty()) null else value

    private fun normalizedFlightNo(url: String): String =
        canonicalFlightNo(
            HTMLRegex.urlParam(url, "AirlineCode") ?: "BR",
            HTMLRegex.urlParam(url, "FltNo") ?: "",
        )

    /** Splits "first/second" at "/" into its non-empty, trimmed parts; a single part is
     * returned as the first value. */
    private fun splitAircraftTail(s: String): Pair<String?, String?> {
        if (s.isEmpty()) return null to null
        // Empty pieces are dropped before trimming. A piece that is only spaces becomes empty
        // after trimming and is then turned into null by the takeIf checks below.
        val parts = s.split("/").filter { it.isNotEmpty() }.map { HTMLRegex.trimSpaces(it) }
        if (parts.size >= 2) {
            // Any parts after the second are ignored.
            return parts[0].takeIf { it.isNotEmpty() } to parts[1].takeIf { it.isNotEmpty() }
        }
        return (parts.firstOrNull()?.takeIf { it.isNotEmpty() }) to null
    }
}
