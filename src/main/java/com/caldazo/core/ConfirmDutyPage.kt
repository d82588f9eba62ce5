package com.caldazo.core

/** Parses the ConfirmDuty page. The status comes from the first recognised alert div that is
 *  present and not styled `display: none`, checked in a fixed order:
 *   - divExpiryAirportBriefing / MyDIV3 map to [Status.needsBriefing];
 *   - divCertificateExpired / divNoDuty / divOnDuty / divTooLate / divTooEarly map to their
 *     own status;
 *   - divNeedToConfirm only counts as [Status.canConfirm] when the confirm button span and
 *     #btnConfirm are there too;
 *   - divConfirmDuty alone maps to [Status.shown].
 *  A page without the tableConfirmDuty marker, or with none of these divs visible, is not
 *  recognised and yields null. divNoteMsg carries the notice as HTML in a <p>; it is reduced
 *  to plain text here. */
data class ConfirmDutyPage(
    var status: Status,
    var flight: String,
    var date: String,
    var departure: String,
    var arrival: String,
    var reportingLabel: String,
    var reporting: String,      // empty if #tbReporting has no text
    var note: String,           // divNoteMsg text, "" if the block is hidden
    var notes: List<String>,    // scraped status and time-range copy
) {
    /** Same flight and same date means the same duty. */
    fun isSameDuty(`as`: ConfirmDutyPage): Boolean =
        flight == `as`.flight && date == `as`.date

    enum class Status(val rawValue: String) {
        canConfirm("canConfirm"),
        shown("shown"),
        noDuty("noDuty"),
        onDuty("onDuty"),
        tooEarly("tooEarly"),
        tooLate("tooLate"),
        needsBriefing("needsBriefing"),
        certificateExpired("certificateExpired");

        companion object {
            /**
             * Unknown raw values give null rather than a default.
             */
            fun from(raw: String): Status? = entries.firstOrNull { it.rawValue == raw }
        }
    }

    companion object {
        private val displayNone = Regex("""display:\s*none""")

        fun parse(html: String): ConfirmDutyPage? {
            if (!html.contains("id=\"tableConfirmDuty\"")) return null
            // The visible status div decides; the order of checks matters.
            val st = when {
                // Briefing is checked first, so it wins even when another status div is also
                // visible.
                shown(html, "divExpiryAirportBriefing") || shown(html, "MyDIV3") -> Status.needsBriefing
                shown(html, "divCertificateExpired") -> Status.certificateExpired
                shown(html, "divNoDuty") -> Status.noDuty
                shown(html, "divOnDuty") -> Status.onDuty
                shown(html, "divTooLate") -> Status.tooLate
                shown(html, "divTooEarly") -> Status.tooEarly
                // Button presence is checked only as an id in the markup. Its visibility is not
                // checked, unlike the span.
                shown(html, "divNeedToConfirm") &&
                    shown(html, "spanConfirmButton") && html.contains("id=\"btnConfirm\"") ->
                    Status.canConfirm
                // Fallback when no more specific status div is visible.
                shown(html, "divConfirmDuty") -> Status.shown
                else -> return null // unrecognised layout
            }
            // Scraped copy: the status statements plus the local and UTC time ranges when shown.
            val n = mutableListOf(text(html, "spanNeedToComfirm"), text(html, "spanMsg"))
            if (shown(html, "divConfirmRange")) {
                val lcl = listOf(text(html, "CRangeLCLEarliest"), text(html, "CRangeLCLLatest"))
                val utc = listOf(text(html, "CRangeGMTEarliest"), text(html, "CRangeGMTLatest"))
                // A range line is added only when both ends have text. For example, "08:00" and
                // "09:30" give "UTC Time: 08:00 ~ 09:30".
                if ("" !in lcl) n += "${text(html, "CRangeStartAP")} ${lcl[0]} ~ ${lcl[1]}"
                if ("" !in utc) n += "UTC Time: ${utc[0]} ~ ${utc[1]}"
            }
            return ConfirmDutyPage(
                status = st,
                flight = text(html, "tbNext"),
                date = text(html, "tbDate"),
                departure = text(html, "tbDeparture"),
                arrival = text(html, "tbArrival"),
                reportingLabel = text(html, "tbReportOrAlready"),
                reporting = text(html, "tbReporting"),
                // Only the divNoteMsg block; no visible block -> "".
                note = if (shown(html, "divNoteMsg"))
                    clean(HTMLRegex.firstGroup("""(?s)\bid="divNoteMsg".*?<p[^>]*>(.*?)</p>""", html))
                else "",
                notes = n.map { it.trim(' ', '\t') }.filter { it.isNotEmpty() },
            )
        }

        private fun shown(s: String, id: String): Boolean {
            // Only the first opening tag with this id is examined. Only its own attributes can
            // hide it, so a hidden parent goes unnoticed. A missing tag counts as hidden.
            val tag = HTMLRegex.firstGroup("""(<[^>]*\bid="$id"[^>]*>)""", s) ?: return false
            return !displayNone.containsMatchIn(tag)
        }

        private val whitespaceRuns = HTMLRegex.regex("\\s+")

        /**
         * Tags are stripped before whitespace runs collapse to one space. Null becomes "".
         */
        private fun clean(s: String?): String =
            whitespaceRuns.replace(HTMLRegex.stripTags(s ?: ""), " ").trim(' ', '\t')

        /**
         * Captures up to the first closing td, th, h2 or span, so a nested span cuts the text
         * short. A missing id gives "".
         */
        private fun text(s: String, id: String): String = clean(
            HTMLRegex.firstGroup("""(?s)\bid="$id"[^>]*>(.*?)</(?:td|th|h2|span)>""", s),
        )
    }
}
