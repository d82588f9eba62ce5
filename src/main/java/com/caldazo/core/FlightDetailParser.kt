package com.caldazo.core

import kotlin.math.max

object FlightDetailParser {
    private const val TR = "(?s)<tr\\b[^>]*>(.*?)</tr>"
    private const val TD = "(?s)<td\\b[^>]*>(.*?)</td>"
    private const val FLIGHT_INFO_BODY = "(?s)id=\"gFlightInfo\"[^>]*>(.*?)</tbody>"
    private const val COCKPIT = "(?s)id=\"gCockpit\"(.*)"
    private const val LI = "(?s)<li\\b[^>]*>(.*?)</li>"

    /**
     * Parses a detail page. Throws ScheduleParseError when no flight row can be selected.
     */
    fun parse(html: String, url: String): ParsedFlightDetail {
        val rows = flightRows(html)
        val row = selectedRow(rows, url)
        // A 10-cell row gains one empty cell; rows of 11 or more stay unchanged.
        val fields = row + List(max(0, 11 - row.size)) { "" } // pad to at least 11 columns
        return ParsedFlightDetail(
            url,
            canonicalFlightNo(fields[1]), // canonical form so the UI shows one form
            fields[2], fields[5],
            fields[3], fields[4], fields[6],
            fields[7], fields[8],
            fields[9],
            crewCards(html)
        )
    }

    // Splits the flight number at its first digit and canonicalizes carrier prefix and number.
    internal fun canonicalFlightNo(no: String): String {
        val split = HTMLRegex.firstNumberIndex(no)
        val prefix = no.substring(0, split)
        val digits = no.substring(split)
        return com.caldazo.core.canonicalFlightNo(prefix, digits)
    }

    // Cell texts of each row in the flight-info table's <tbody>.
    private fun flightRows(html: String): List<List<String>> {
        // With no table, rows is empty and selectedRow throws.
        val body = HTMLRegex.firstGroup(FLIGHT_INFO_BODY, html) ?: return emptyList()
        val rows = mutableListOf<List<String>>()
        for (tr in HTMLRegex.allMatches(TR, body, 1)) {
            val cells = HTMLRegex.allMatches(TD, tr, 1).map {
                HTMLRegex.trim(HTMLRegex.stripTags(it))
            }
            rows.add(cells)
        }
        return rows
    }

    // The row matching the URL's arrival airport, with flight no matched when supplied; else the ★-marked
    // row; else a lone row.
    private fun selectedRow(rows: List<List<String>>, url: String): List<String> {
        val endAP = HTMLRegex.urlParam(url, "EndAP") ?: ""
        // Empty only when both parameters are absent.
        val flightNo = (HTMLRegex.urlParam(url, "AirlineCode") ?: "") + (HTMLRegex.urlParam(url, "FltNo") ?: "")
        // Rows under 10 cells are never selected, since indices up to 9 are read.
        val candidates = rows.filter { it.size >= 10 }
        // With an arrival given there is no ★ fallback: a mismatch throws.
        if (endAP.isNotEmpty()) {
            return candidates.firstOrNull {
                // Both sides are canonicalized so differently written forms of the same flight
                // compare equal.
                it[5] == endAP && (flightNo.isEmpty() || canonicalFlightNo(it[1]) == canonicalFlightNo(flightNo))
            } ?: throw ScheduleParseError(
                "Flight detail: no row matches arrival $endAP" +
                    (if (flightNo.isEmpty()) "" else " / $flightNo") + " — page layout may have changed."
            )
        }
        // A ★ row wins; otherwise exactly one candidate is required, so zero or several throw.
        return candidates.firstOrNull { it[0] == "★" } ?: candidates.singleOrNull()
            ?: throw ScheduleParseError(
                "Flight detail: ${candidates.size} candidate rows, none marked ★ and no arrival to disambiguate — page layout may have changed."
            )
    }

    // Crew list in #gCockpit, one CrewCard per "Position:" li.
    internal fun crewCards(html: String): List<CrewCard> =
        HTMLRegex.firstGroup(COCKPIT, html)?.let { crewCardsInRegion(it) } ?: emptyList()

    internal fun crewCardsInRegion(region: String): List<CrewCard> {
        val cards = mutableListOf<CrewCard>()
        var crew: CrewCard? = null
        // Each "Position" item opens a new card; later keys fill it until the next one.
        for (li in HTMLRegex.allMatches(LI, region, 1)) {
            val text = HTMLRegex.trim(HTMLRegex.stripTags(li))
            // First colon only, so values containing colons stay whole.
            val colon = text.indexOf(':')
            if (colon < 0) continue
            val key = HTMLRegex.trimSpaces(text.substring(0, colon)).lowercase()
            val value = HTMLRegex.trimSpaces(text.substring(colon + 1))
            if (key == "position") {
                crew?.let { cards.add(it) }
                crew = CrewCard(value)
            }
            // Items before the first "Position" have no card and are dropped.
            val c = crew ?: continue
            when (key) {
                "qualifier" -> c.qualifier = value
                "english name" -> c.englishName = value
                "chinese name" -> c.chineseName = value
                "also known as" -> c.nickname = value
                "company id" -> c.companyID = value
            }
        }
        // Flushes the last open card, which the loop never adds.
        crew?.let { cards.add(it) }
        return cards
    }
}
