package com.caldazo.core

/**
 * The **Crew Log Hours** list parser. A pure `object`; every "throw" is a
 * [ScheduleParseError].
 */
object CrewLogHoursParser {

    /**
     * The `#ResultGrid` tbody rows. Rows without any non-blank `<td>` (e.g. the header
     * row) are skipped; fewer than 9 cells breaks the column map (`[date, flight, dep,
     * arr, foc, flightTime, td, ld, autoland]`), so it throws.
     */
    fun parseRows(html: String): List<OfficialCrewLogEntry> {
        // The lazy match ends at the first </tbody> after the grid id. A missing grid throws
        // instead of yielding an empty list, so it cannot pass as no data.
        val tbody = HTMLRegex.firstGroup("""(?s)id="ResultGrid"[^>]*>(.*?)</tbody>""", html)
            ?: throw ScheduleParseError("Crew Log Hours: #ResultGrid not found — page layout changed?")
        val rows = HTMLRegex.allMatches("""(?s)<tr\b[^>]*>(.*?)</tr>""", tbody, 1)
        val out = ArrayList<OfficialCrewLogEntry>()
        for (row in rows) {
            val cells = HTMLRegex.allMatches("""(?s)<td\b[^>]*>(.*?)</td>""", row, 1)
                .map { HTMLRegex.trim(HTMLRegex.stripTags(it)) }
            // Also true for a row with no <td> at all, such as a <th>-only header.
            if (cells.all { it.isEmpty() }) continue // header or blank row — skip, nothing lost
            // More than 9 cells is accepted; columns past index 8 are ignored.
            if (cells.size < 9) {
                throw ScheduleParseError(
                    "Crew Log Hours: row has ${cells.size} cells, expected 9 — " +
                        "page layout changed? (${cells.take(2).joinToString(" ")})",
                )
            }
            // Unlike the count columns, a blank Flight Time is not read as 0 and throws.
            val flightMinutes = ScheduleTime.minutes(cells[5])
                ?: throw ScheduleParseError(
                    "Crew Log Hours: unreadable Flight Time '${cells[5]}' for ${cells[1]} ${cells[0]}.",
                )
            out.add(
                OfficialCrewLogEntry(
                    date = cells[0],
                    flightNo = FlightDetailParser.canonicalFlightNo(cells[1]),
                    depAirport = cells[2], arrAirport = cells[3], aircraftType = cells[4],
                    flightMinutes = flightMinutes,
                    takeoffs = count(cells[6], "T/D", cells[1], cells[0]),
                    landings = count(cells[7], "L/D", cells[1], cells[0]),
                    autoland = count(cells[8], "Autoland", cells[1], cells[0]),
                ),
            )
        }
        // A populated list with no pager line means layout drift, never a valid
        // completed visit.
        if (out.isNotEmpty() && parsePager(html) == null) {
            throw ScheduleParseError("Crew Log Hours: rows present but no pager text found — page layout changed?")
        }
        // An empty list reaches here without any pager check.
        return out
    }

    /**
     * The pager line `"View Shown Start - Shown End of Total"`. `null` when absent or
     * unreadable; [parseRows] decides whether that is an error.
     */
    fun parsePager(html: String): CrewLogPager? {
        val stripped = HTMLRegex.stripTags(html)
        // The search runs on tag-stripped text and takes the first match only; "View 1 - 20 of 45"
        // gives 1, 20, 45.
        val m = HTMLRegex.regex("""View\s+(\d+)\s*-\s*(\d+)\s+of\s+(\d+)""").find(stripped) ?: return null
        // `\d+` also admits non-ASCII digits; only ASCII digits are accepted.
        fun num(i: Int): Int? = m.groups[i]?.value?.let { ScheduleTime.asciiInt(it) }?.toInt()
        val start = num(1) ?: return null
        val end = num(2) ?: return null
        val total = num(3) ?: return null
        return CrewLogPager(shownStart = start, shownEnd = end, total = total)
    }

    private fun count(raw: String, field: String, flight: String, date: String): Int {
        if (raw.isEmpty()) return 0 // blank = 0
        return ScheduleTime.asciiInt(raw)?.toInt() ?: throw ScheduleParseError(
            "Crew Log Hours: unreadable $field '$raw' for $flight $date.",
        )
    }
}
