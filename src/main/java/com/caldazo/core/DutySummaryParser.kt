package com.caldazo.core

object DutySummaryParser {
    /**
     * With `(?s)` the greedy group captures everything from the crew div's id to the end of the
     * page.
     */
    private const val CREW_REGION = "(?s)id=\"div_(?:sim|meeting)_crew\"(.*)"

    fun parse(html: String, url: String): ParsedDutyDetail {
        val region = HTMLRegex.firstGroup(CREW_REGION, html) ?: html
        // Keep the first card per non-empty company ID
        val seenIds = HashSet<String>()
        // Cards without a company ID are dropped, and a repeated ID keeps only its first card.
        val crewCards = FlightDetailParser.crewCardsInRegion(region).filter { card ->
            card.companyID.isNotEmpty() && seenIds.add(card.companyID)
        }
        // Simulator pages use `span_sim_*` ids, meeting pages `span_meeting_*`
        val prefix = if (field(html, "span_sim_duty").isNotEmpty()) "sim" else "meeting"
        // Session and simulator fields are always read from `span_sim_*` ids, so they come out
        // empty on meeting pages.
        return ParsedDutyDetail(
            url,
            field(html, "span_${prefix}_duty"),
            field(html, "span_${prefix}_base"),
            field(html, "span_${prefix}_start"),
            field(html, "span_${prefix}_end"),
            field(html, "span_sim_session"),
            field(html, "span_sim_sim"),
            crewCards,
        )
    }

    /** The trimmed inner text of the element whose `id` is [id], or `""`
     * if it is absent. */
    private fun field(html: String, id: String): String {
        // The lazy match stops at the first closing tag, so the id="span_sim_base">LHR</span>
        // markup yields "LHR".
        val t = HTMLRegex.firstGroup("(?s)id=\"$id\"[^>]*>(.*?)</(?:td|span)>", html)
            ?: return ""
        return HTMLRegex.trim(HTMLRegex.stripTags(t))
    }
}
