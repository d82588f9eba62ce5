/*
 * Builds one CSV text and a preview list from logbook entries in a single pass, sending simulator
 * duties to simRow and the rest, once isFlightLoggable accepts them, to csvRow plus a preview Row.
 * Crew lists are looked up in the crew map by a key built from flight number, local departure date
 * and departure airport, and crewNames turns them into NAME_PIC and NAME_COPILOT values. Every
 * line goes into one list that starts with the header, and each cell passes through csvField
 * before joining. The counters gathered along the way go into the returned Summary.
 */
package com.caldazo.core

/** Builds the EASA logbook CSV export: one 40-column line per loggable flight and per simulator
 *  session up to today, plus a preview row per exported flight. Planned flights are left out
 *  unless includePlanned is set; flights without a block time are still exported and counted.
 *
 *  Output: 40 columns, header:
 *    DATE,DEPARTURE_AIRPORT,ARRIVAL_AIRPORT,TIME_BLOCK_START,TIME_BLOCK_END,DURATION_BLOCK,
 *    AIRCRAFT_TYPE,AIRCRAFT_REGISTRATION,NAME_PIC,LDGS_DAY,LDGS_NIGHT,TAKEOFFS_DAY,TAKEOFFS_NIGHT,
 *    DURATION_MULTI_PILOT,DURATION_NIGHT,DURATION_XC,DURATION_PIC,DURATION_PICUS,DURATION_SIC,
 *    DURATION_DUAL,DURATION_INSTRUCTOR,DURATION_EXAMINER,DURATION_IFR,DURATION_IFR_ACTUAL,
 *    DURATION_IFR_SIMULATED,REMARKS,PERSONAL_NOTE,APPROACH_TYPE,APPROACH_NR,TAGS,
 *    DURATION_SIMULATOR,SIMULATOR_TYPE,NAME_COPILOT,NAME_PICUS,NAME_STUDENT,NAME_INSTRUCTOR,
 *    NAME_EXAMINER,FLIGHT_NUMBER,TIME_TAKEOFF,TIME_LANDING */
object EASACSVExport {

    // The 40-column header, comma-separated.
    internal val header: String = listOf(
        "DATE",
        "DEPARTURE_AIRPORT",
        "ARRIVAL_AIRPORT",
        "TIME_BLOCK_START",
        "TIME_BLOCK_END",
        "DURATION_BLOCK",
        "AIRCRAFT_TYPE",
        "AIRCRAFT_REGISTRATION",
        "NAME_PIC",
        "LDGS_DAY",
        "LDGS_NIGHT",
        "TAKEOFFS_DAY",
        "TAKEOFFS_NIGHT",
        "DURATION_MULTI_PILOT",
        "DURATION_NIGHT",
        "DURATION_XC",
        "DURATION_PIC",
        "DURATION_PICUS",
        "DURATION_SIC",
        "DURATION_DUAL",
        "DURATION_INSTRUCTOR",
        "DURATION_EXAMINER",
        "DURATION_IFR",
        "DURATION_IFR_ACTUAL",
        "DURATION_IFR_SIMULATED",
        "REMARKS",
        "PERSONAL_NOTE",
        "APPROACH_TYPE",
        "APPROACH_NR",
        "TAGS",
        "DURATION_SIMULATOR",
        "SIMULATOR_TYPE",
        "NAME_COPILOT",
        "NAME_PICUS",
        "NAME_STUDENT",
        "NAME_INSTRUCTOR",
        "NAME_EXAMINER",
        "FLIGHT_NUMBER",
        "TIME_TAKEOFF",
        "TIME_LANDING",
    ).joinToString(",")

    // A previewable line.
    data class Row(
        var date: String,
        var flightNo: String,
        var route: String,
        var block: String,
        var night: String,
        var planned: Boolean,
        var missing: Boolean,
    )

    /**
     * excludedPlanned counts loggable planned flights and is reported as 0 when includePlanned is
     * set; simCount counts only the simulator lines actually written.
     */
    data class Summary(
        // One row per exported flight, for the preview.
        var rows: List<Row>,
        // Loggable flights with a block time.
        var exportableCount: Int,
        var excludedPlanned: Int,
        // Loggable flights without a block time.
        var missingCount: Int,
        // Block total over the exported flights (excluding planned unless opted in).
        var totalBlock: String,
        var simCount: Int,
        // The full CSV text, header first.
        var csv: String,
    )

    /**
     * today is checked only against simulator sessions, after both dates pass through
     * normalizedDatabaseDate; flight entries are not filtered by date here.
     */
    fun build(
        entries: List<LogbookEntryRecord>,
        crew: Map<LogbookEntryKey, List<CrewMemberRecord>> = emptyMap(),
        ownerCompanyID: String = "",
        icao: Map<String, String> = AirportICAO.bundled(),
        today: String,
        includePlanned: Boolean,
    ): Summary {
        val rows = mutableListOf<Row>()
        // The header goes in first, so an empty entries list still gives a CSV holding just the
        // header line.
        val lines = mutableListOf(header)
        var exportableCount = 0
        var excludedPlanned = 0
        var missingCount = 0
        // Sums block minutes of previewed rows only; planned flights skipped by the includePlanned
        // check add nothing.
        var totalMin = 0
        var simCount = 0

        for (entry in entries) {
            // This key must match the keys of the crew map, or the entry gets no crew and its name
            // cells stay empty.
            val key = LogbookEntryKey(entry.flightNo, entry.localDepDate, entry.depAirport)
            val kind = DutyKind(entry.dutyType)

            if (kind == DutyKind.Sim) {
                // A session dated after today is dropped without being counted; one dated today is
                // kept.
                if (normalizedDatabaseDate(entry.localDepDate) > normalizedDatabaseDate(today)) continue
                val line = simRow(entry, crew[key] ?: emptyList(), ownerCompanyID)
                // A null line means the owner is not on the crew, holds a PNR or SNY position, or
                // the time window is not positive; such sessions are not counted.
                if (line != null) {
                    lines.add(line)
                    simCount++
                }
                continue
            }

            // Non-sim entries are exported only when they are loggable flights.
            if (!isFlightLoggable(entry.dutyType, entry.myQualifier, entry.myPosition)) continue
            // Actual minutes take priority over manual ones, so actual 95 and manual 90 give 95;
            // when both are null, the flight counts as missing.
            val block = entry.actualFlightMin ?: entry.manualFlightMin
            val isPlanned = entry.status == DutyStatus.planned
            val isMissing = block == null

            // These counters run before the planned check, so a skipped planned flight still adds
            // to exportableCount or missingCount.
            if (block != null) exportableCount++
            if (isPlanned) excludedPlanned++
            if (isMissing) missingCount++

            // Planned flights are skipped unless includePlanned is set.
            if (isPlanned && !includePlanned) continue

            val dep = entry.displayDepAirport
            // Only the arrival gets a dash; the departure display value is used as it stands.
            val arr = entry.displayArrAirport ?: "—"
            val row = Row(
                entry.localDepDate,
                entry.flightNo,
                "${dep}-${arr}",
                block?.let { hhmm(it) } ?: "—",
                entry.nightMin?.let { hhmm(it) } ?: "—",
                isPlanned,
                isMissing,
            )
            rows.add(row)
            // For example, exported rows with 90 and 45 block minutes leave totalMin at 135.
            if (block != null) totalMin += block

            val crewRows = crew[key] ?: emptyList()
            val names = crewNames(
                crewRows, entry.copilotCompanyID, ownerCompanyID,
            )
            // A null block leaves DURATION_BLOCK empty, but the flight is still written.
            lines.add(csvRow(entry, block, names.pic, names.copilot, icao))
        }

        return Summary(
            rows = rows,
            exportableCount = exportableCount,
            // When includePlanned=true the planned rows are included, so nothing to exclude.
            excludedPlanned = if (includePlanned) 0 else excludedPlanned,
            missingCount = missingCount,
            totalBlock = hhmm(totalMin),
            simCount = simCount,
            csv = lines.joinToString("\n"),
        )
    }

    // ── Field mappers ──────────────

    // Maps an airport code to ICAO; a code missing from the map is kept unchanged.
    private fun toIcao(icao: Map<String, String>, code: String): String = icao[code] ?: code

    /**
     * Null gives an empty cell, so an unknown duration stays blank instead of showing zero.
     */
    private fun minutesText(min: Int?): String = min?.let { hhmm(it) } ?: ""

    /**
     * Null gives an empty cell, while a zero count is written as "0".
     */
    private fun countText(n: Int?): String = n?.toString() ?: ""

    /**
     * Produces the 40 cells in header order, so adding or moving a column means changing both this
     * list and the header.
     */
    private fun csvRow(
        entry: LogbookEntryRecord,
        block: Int?,
        pic: String,
        copilot: String,
        icao: Map<String, String>,
    ): String {
        // Actual airports override the scheduled ones before ICAO mapping. APPROACH_NR is "1"
        // whenever an approach type is set. PERSONAL_NOTE, TAGS, the simulator columns and the
        // PICUS, student, instructor and examiner names are always empty.
        val cells = arrayOf(
            entry.localDepDate,
            toIcao(icao, entry.actualDepAirport ?: entry.depAirport),
            (entry.actualArrAirport ?: entry.arrAirport)?.let { toIcao(icao, it) } ?: "",
            hm(entry.offBlockUTC, ""),
            hm(entry.blockInUTC, ""),
            minutesText(block),
            entry.loggedAcType ?: entry.acType ?: "",
            entry.tailNo ?: "",
            pic,
            countText(entry.ldgDay),
            countText(entry.ldgNight),
            countText(entry.toDay),
            countText(entry.toNight),
            minutesText(entry.multiPilotMin),
            minutesText(entry.nightMin),
            minutesText(entry.xcMin),
            minutesText(entry.picMin),
            minutesText(entry.picusMin),
            minutesText(entry.sicMin),
            minutesText(entry.dualMin),
            minutesText(entry.instructorMin),
            minutesText(entry.examinerMin),
            minutesText(entry.ifrMin),
            minutesText(entry.ifrActualMin),
            minutesText(entry.ifrSimulatedMin),
            entry.remarks ?: "",
            "",
            entry.approachType ?: "",
            if (entry.approachType != null) "1" else "",
            "",
            "",
            "",
            copilot,
            "",
            "",
            "",
            "",
            entry.flightNo,
            hm(entry.takeoffUTC, ""),
            hm(entry.landingUTC, ""),
        )
        // Quoting per cell keeps remarks that contain commas or line breaks in their own column.
        return cells.joinToString(",") { csvField(it) }
    }

    private fun simRow(
        entry: LogbookEntryRecord,
        crew: List<CrewMemberRecord>,
        ownerCompanyID: String,
    ): String? {
        // Only sessions with the owner on the crew are exported, and not in a PNR or SNY position.
        val member = crew.firstOrNull { it.companyID == ownerCompanyID } ?: return null
        // Trimming and uppercasing let a stored " pnr " match PNR.
        val role = member.position.orEmpty().trimSpacesAndTabs().uppercase()
        if (role == "PNR" || role == "SNY") return null
        // Sessions without both times, or with a window of zero or fewer minutes, are not
        // exported.
        val mins = windowMinutes(entry.depUTC, entry.arrUTC) ?: return null

        val simType = entry.tailNo.orEmpty()
        // The simulator type is the first three characters of the tail number, so "ABCDE" gives
        // "ABC", and a shorter value is kept whole.
        val modelCode = if (simType.isEmpty()) "" else simType.take(3)

        // The layout is: AIRCRAFT_TYPE "SIM", the full tail number as registration, dutyMeaning as
        // REMARKS, the window as DURATION_SIMULATOR, and plainNonFlightCode of the flight number
        // as FLIGHT_NUMBER; the other cells stay empty, for 40 cells in total.
        val cells = arrayOf(
            entry.localDepDate,
            "", "", "", "",
            "",
            "SIM",
            simType,
            "",
            "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "",
            entry.dutyMeaning ?: "",
            "", "", "", "",
            hhmm(mins),
            modelCode,
            "", "", "", "", "",
            plainNonFlightCode(entry.flightNo),
            "", "",
        )
        return cells.joinToString(",") { csvField(it) }
    }

    private fun windowMinutes(dep: String?, arr: String?): Int? {
        val dep = dep?.let { parseInternetDateTime(it) } ?: return null
        val arr = arr?.let { parseInternetDateTime(it) } ?: return null
        // The division truncates, so 08:00 to 12:30 gives 270 minutes, while a 59-second window
        // gives 0 and then null.
        val mins = (secondsBetween(dep, arr) / 60).toInt()
        return if (mins > 0) mins else null
    }

    // ── Crew (NAME_PIC / NAME_COPILOT) ──

    // The crew member's English name, or "SELF" for the owner; empty when not found.
    private fun crewName(crew: List<CrewMemberRecord>, ownerCompanyID: String, companyID: String?): String {
        val companyID = companyID ?: return ""
        // The id must appear on the crew list, even for the owner; otherwise the name is empty
        // rather than SELF.
        val record = crew.firstOrNull { it.companyID == companyID } ?: return ""
        // With an empty ownerCompanyID no one is ever shown as SELF.
        if (ownerCompanyID.isNotEmpty() && companyID == ownerCompanyID) return "SELF"
        return record.nameEN ?: ""
    }

    private data class CrewNamesResult(val pic: String, val copilot: String)

    private fun crewNames(
        crew: List<CrewMemberRecord>,
        copilotCompanyID: String?,
        ownerCompanyID: String,
    ): CrewNamesResult {
        /**
         * Takes the first member whose trimmed, uppercased position is PIC; with none found, the
         * PIC name is empty.
         */
        val pic = crew.firstOrNull {
            it.position.orEmpty().trimSpacesAndTabs().uppercase() == "PIC"
        }?.companyID
        return CrewNamesResult(
            pic = crewName(crew, ownerCompanyID, pic),
            copilot = crewName(crew, ownerCompanyID, copilotCompanyID),
        )
    }

    // Quote when the cell contains a comma, a quote or a line break.
    private fun csvField(s: String): String {
        // Besides comma and quote, the check covers LF, CR, vertical tab, form feed, NEL and the
        // Unicode line and paragraph separators.
        if (!s.contains(",") && !s.contains("\"") &&
            s.none { it in "\n\r\u000b\u000c\u0085\u2028\u2029" }
        ) return s
        // Inner quotes are doubled, so the text a"b becomes "a""b".
        return "\"" + s.replace("\"", "\"\"") + "\""
    }
}
