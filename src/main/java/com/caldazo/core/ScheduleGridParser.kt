package com.caldazo.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale

/**
 * Pulls the month, owner presence and flight / non-flight duty references out of one
 * crew-schedule calendar page, using the page's HTML `<td>` layout and string/regex logic.
 * Pure logic, no I/O.
 *
 * Flights are identified by the page's `FlightDetails.aspx?...` link
 * (`FltNo` / `FltStartDate` / `EndAP`). Non-flight duties come from `<label>` cells and
 * from non-flight anchors in the calendar cells.
 */
object ScheduleGridParser  {

    // Duty type string for a duty code.
    fun dutyType(forCode: String): String = DutyKind.kindForCode(forCode).dutyTypeString

    // MARK: entry point

    @Throws(IOException::class)
    fun parse(html: String, companyID: String): ParsedGrid {
        // An unrecognised or missing month heading gives "", so every cell date is also "" and no
        // link counts as an overnight tail.
        val month = parseMonth(html)
        val ownerPresent = parseOwnerPresent(html, companyID)
        val flights = mutableListOf<GridFlightRef>()
        val nonFlights = mutableListOf<GridNonFlight>()
        val detachedDays = mutableListOf<Int>()

        for (cell in calendarCells(html)) {
            val day = cellDay(cell)
            if (day == null) {
                // A blank-date cell that still holds flight/duty markup is an illegible
                // day, NOT a verified free one — recorded as day 0.
                if (
                    cell.contains("FlightDetails.aspx") ||
                    cell.contains("DutySummary.aspx") ||
                    hasLabelText(cell)
                ) {
                    // Every illegible cell adds its own 0, so several blank-date cells give
                    // repeated zeros; detachedDays is never deduplicated.
                    detachedDays += 0
                }
                continue
            }
            val date = dateString(month, day)
            val cellFlights = flightRefs(cell)
            val cellNonFlights =
                nonFlightDuties(cell, day, date) + anchoredNonFlightDuties(cell, day, date)
            flights += cellFlights
            nonFlights += cellNonFlights
            // A cell with duty markup that yields no flight and no duty is a parser gap →
            // detached, unless it only holds an overnight TAIL — a DutySummary.aspx link
            // with DutyDate before this day.
            if (
                cellFlights.isEmpty() &&
                cellNonFlights.isEmpty() &&
                cellHasDutyMarkup(cell) &&
                !holdsOvernightTail(cell, date)
            ) {
                detachedDays += day
            }
        }

        // A flight is unique by its FlightDetails URL. Order preserved.
        val seenURL = mutableSetOf<String>()
        val uniqueFlights = mutableListOf<GridFlightRef>()
        // add returns false for a URL already seen, so the first flight with that URL is kept and
        // later ones are dropped.
        for (f in flights) if (seenURL.add(f.detailURL)) uniqueFlights += f

        // Dedup: date + code + time range + dutyType + detailURL. Order preserved.
        val seenLabel = mutableSetOf<String>()
        val uniqueNonFlights = mutableListOf<GridNonFlight>()
        for (n in nonFlights) {
            // A null timeRange or detailURL becomes "", so a missing value and an empty one count
            // as the same duty.
            val key = "${n.localDepDate}|${n.code}|${n.timeRange.orEmpty()}|${n.dutyType}|${n.detailURL.orEmpty()}"
            if (seenLabel.add(key)) uniqueNonFlights += n
        }

        return ParsedGrid(
            yearMonth = month,
            ownerPresent = ownerPresent,
            flights = uniqueFlights,
            nonFlights = uniqueNonFlights,
            unreadableDays = detachedDays,
        )
    }

    // MARK: month totals

    private fun monthlyTotalsCell(html: String, elementId: String): String? {
        val pattern = "(?s)id=\"$elementId\"[^>]*>(.*?)</td>"
        val raw = firstGroup(pattern, html) ?: return null
        return HTMLRegex.trim(HTMLRegex.stripTags(raw, false))
    }

    // Null unless EVERY required month total cell is present. Standby, day-off and annual-leave
    // counts decode to 0 when they are not a valid Int.
    fun monthlyTotals(html: String): MonthlyTotals? {
        val flightHours = monthlyTotalsCell(html, "txtFlightHoursM") ?: return null
        val blockHours = monthlyTotalsCell(html, "txtBlockHoursM") ?: return null
        val workingHours = monthlyTotalsCell(html, "txtWorkingHoursM") ?: return null
        // The `?: return null` inside the parentheses runs first. A missing cell makes the whole
        // result null, while a cell that is present but not a number gives 0.
        val standby = (monthlyTotalsCell(html, "txtStandbyM") ?: return null).let(::decimalInt) ?: 0
        val dayOff = (monthlyTotalsCell(html, "txtDayOffM") ?: return null).let(::decimalInt) ?: 0
        val perdiemHours = monthlyTotalsCell(html, "txtPerdiemHoursM") ?: return null
        val annualLeave = (monthlyTotalsCell(html, "txtAnnualLeaveM") ?: return null).let(::decimalInt) ?: 0
        // Optional hour-kind buckets: empty/missing → null.
        return MonthlyTotals(
            flightHours = flightHours,
            blockHours = blockHours,
            workingHours = workingHours,
            standby = standby,
            dayOff = dayOff,
            perDiemHours = perdiemHours,
            annualLeave = annualLeave,
            lhPerDiemHours = monthlyTotalsOptCell(html, "txtLHPerdiemHoursM"),
            standardPerDiemHours = monthlyTotalsOptCell(html, "txtStandardPerdiemHoursM"),
        )
    }

    // Optional total cell: absent/blank → null.
    private fun monthlyTotalsOptCell(html: String, elementId: String): String? {
        val value = monthlyTotalsCell(html, elementId)
        return if (value.isNullOrEmpty()) null else value
    }

    // Decimal Int; null when not a number or outside the 32-bit range.
    private fun decimalInt(s: String): Int? = ScheduleTime.asciiInt(s)?.let {
        // asciiInt returns a Long, so a value such as "3000000000" is rejected here instead of
        // wrapping.
        if (it in -2147483648L..2147483647L) it.toInt() else null
    }

    // MARK: month

    private fun parseMonth(html: String): String {
        val pattern = "id=\"span_MonYYYY\"[^>]*>\\s*([A-Za-z]+ \\d{4})"
        val raw = firstGroup(pattern, html) ?: return ""
        val parts = raw.split(" ").filter { it.isNotEmpty() }
        if (parts.size != 2) return ""
        val year = decimalInt(parts[1]) ?: return ""
        // A month name that MonthNames does not know gives "", the same as a missing heading.
        val monthNumber = MonthNames.number(parts[0]) ?: return ""
        return YearMonth(year, monthNumber).string
    }

    private fun parseOwnerPresent(html: String, companyID: String): Boolean {
        // The pattern has no capture group, so the whole match is taken. When the search table is
        // absent, the whole page is searched for the ID.
        val gSearch = firstGroup("(?s)id=\"gSearch\".*?</table>", html, wholeMatch = true)
        return if (gSearch == null) {
            html.contains(companyID)
        } else {
            gSearch.contains(companyID)
        }
    }

    // MARK: calendar cells

    // Each `<td …>…</td>` body inside the calendar table, in order.
    private fun calendarCells(html: String): List<String> {
        // The calendar ends at the first `</table>` after its id.
        val calendar = firstGroup("(?s)id=\"table_calendar_content\".*?</table>", html, wholeMatch = true)
            ?: return emptyList()
        return allMatches("(?s)<td\\b[^>]*>(.*?)</td>", calendar, groupIndex = 1)
    }

    // Day number from the cell's date span; null for a blank date box.
    private fun cellDay(cell: String): Int? {
        // Only the first span holding one or two digits counts as the date. Its value is not
        // range-checked against the month.
        val digits = firstGroup("<span[^>]*>\\s*(\\d{1,2})\\s*</span>", cell) ?: return null
        return decimalInt(digits)
    }

    // A positively-recognizable duty cell: a flight link, ANY anchor with an href (e.g. a
    // DutySummary.aspx link without a flight), or any label carrying non-blank text.
    // A bare <label/> spacer or ordinary prose cell has none and stays a free day.
    private fun cellHasDutyMarkup(cell: String): Boolean {
        if (cell.contains("FlightDetails.aspx")) return true
        // Group 0 is used because this pattern has no capture group.
        if (firstGroup("<a\\b[^>]*\\bhref=", cell, wholeMatch = true) != null) return true
        return hasLabelText(cell)
    }

    private fun hasLabelText(cell: String): Boolean =
        allMatches("(?s)<label\\b[^>]*>(.*?)</label>", cell, groupIndex = 1).any {
            HTMLRegex.trim(HTMLRegex.stripTags(it, true)).isNotEmpty()
        }

    // MARK: flights

    private fun flightRefs(cell: String): List<GridFlightRef> {
        // Only double-quoted hrefs that begin with FlightDetails.aspx match. Other flight links
        // fall through to anchoredNonFlightDuties, which skips them.
        val pattern = "(?s)<a\\b[^>]*href=\"(FlightDetails\\.aspx\\?[^\"]*)\"[^>]*>(.*?)</a>"
        val refs = mutableListOf<GridFlightRef>()
        for (groups in allMatches(pattern, cell, groupIndices = intArrayOf(1, 2))) {
            // Entities are decoded first so that `&amp;` separators become `&` before urlParam
            // reads the query.
            val href = HTMLRegex.decodeEntities(groups[0])
            // A flight link without FltNo is dropped. The other parameters fall back to a default
            // or "".
            val fltNo = urlParam(href, "FltNo") ?: continue
            val airline = urlParam(href, "AirlineCode") ?: "BR"
            val localDepDate = normalizedDatabaseDate(urlParam(href, "FltStartDate") ?: "")
            val endAP = urlParam(href, "EndAP") ?: ""
            refs += GridFlightRef(
                flightNo = canonicalFlightNo(airline, fltNo),
                localDepDate = localDepDate,
                arrAirport = endAP,
                detailURL = "https://www.evaeagle.com/Schedule/CrewSchedule/" + href,
            )
        }
        return refs
    }

    private fun nonFlightDuties(cell: String, day: Int, localDate: String): List<GridNonFlight> {
        val pattern = "(?s)<label\\b([^>]*)>(.*?)</label>"
        val duties = mutableListOf<GridNonFlight>()
        for (groups in allMatches(pattern, cell, groupIndices = intArrayOf(1, 2))) {
            val attrs = groups[0]
            val text = HTMLRegex.trim(HTMLRegex.stripTags(groups[1], true))
            if (text.isEmpty()) continue
            val title = HTMLRegex.decodeEntities(firstGroup("title=\"([^\"]*)\"", attrs) ?: "")
            val lines = splitLines(text).map { HTMLRegex.trimSpaces(it) }
            var code = lines.firstOrNull() ?: text
            var timeRange = if (lines.size > 1) lines[1] else null
            if (lines.size == 1) {
                // Compact form "BERST 08:00 - 11:00": split a trailing "\s+HH:MM-HH:MM$".
                val split = regex("\\s+\\d{1,2}:\\d{2}\\s*-\\s*\\d{1,2}:\\d{2}$").find(code)
                if (split != null) {
                    timeRange = HTMLRegex.trimSpaces(split.value)
                    code = code.substring(0, split.range.first)
                }
            }
            duties += GridNonFlight(
                day = day,
                localDepDate = localDate,
                code = code,
                timeRange = timeRange,
                meaning = title,
                dutyType = dutyType(code),
            )
        }
        return duties
    }

    // Lines split on `\n` NOT preceded by `\r`.
    private fun splitLines(text: String): List<String> =
        text.split(Regex("(?<!\r)\n")).filter { it.isNotEmpty() }

    // MARK: anchored non-flight duties

    // e.g. <a href=…?DutyDate=…&Type=…>TNG by SLSDT 2026_06_02 12_00</a>
    // Every non-flight anchor with an href, skipping overnight tails from an earlier day.
    private fun anchoredNonFlightDuties(cell: String, day: Int, localDate: String): List<GridNonFlight> {
        val pattern = "(?s)<a\\b([^>]*)>(.*?)</a>"
        val duties = mutableListOf<GridNonFlight>()
        for (groups in allMatches(pattern, cell, groupIndices = intArrayOf(1, 2))) {
            val attrs = groups[0]
            val href = HTMLRegex.decodeEntities(firstGroup("href=\"([^\"]*)\"", attrs) ?: "")
            // Flight links are already taken by flightRefs. Overnight tails belong to the day in
            // their DutyDate, not to this cell.
            if (href.isEmpty() || href.contains("FlightDetails.aspx") || isOvernightTail(href, localDate)) continue
            val text = HTMLRegex.trim(HTMLRegex.stripTags(groups[1], true))
            // The first non-empty line of the anchor text is used as the code. Anchors with no
            // text produce no duty.
            val code = splitLines(text).firstOrNull()?.let { HTMLRegex.trimSpaces(it) } ?: text
            if (code.isEmpty()) continue
            val title = HTMLRegex.decodeEntities(firstGroup("title=\"([^\"]*)\"", attrs) ?: "")
            val timeRange = timeRangeFromDutyURL(href)
            val type = urlParam(href, "Type")?.uppercase(Locale.ROOT)
            // Type=SIM, in any letter case, overrides the type derived from the code.
            val kind = if (type == "SIM") DutyKind.Sim.dutyTypeString else dutyType(code)
            duties += GridNonFlight(
                day,
                localDate,
                code,
                timeRange,
                title,
                kind,
                urlParam(href, "SimID"),
                urlParam(href, "DutyCode"),
                "https://www.evaeagle.com/Schedule/CrewSchedule/" + href,
            )
        }
        return duties
    }

    // "HH:MM - HH:MM" from a duty href's SLSDT / SLEDT values; null when either is missing.
    private fun timeRangeFromDutyURL(href: String): String? {
        val start = dutyClock(urlParam(href, "SLSDT")) ?: return null
        val end = dutyClock(urlParam(href, "SLEDT")) ?: return null
        return "$start - $end"
    }

    // "2026_06_02 12_00" → take the last space component, then underscore → colon.
    private fun dutyClock(value: String?): String? {
        // urlParam has already turned `+` into a space, so "2026_06_02+12_00" splits here. A value
        // with no space is used whole.
        val components = value?.split(" ")?.filter { it.isNotEmpty() }
        val stamp = components?.lastOrNull() // "12_00"
        // A last component without `_`, such as "12:00", gives null, so timeRangeFromDutyURL gives
        // no range.
        return if (stamp != null && stamp.contains("_")) stamp.replace("_", ":") else null // "12:00"
    }

    // "2026-05" + day → "2026-05-07". "" when no month. Day is 2-digit zero-padded.
    private fun dateString(yearMonth: String, day: Int): String {
        if (yearMonth.isEmpty()) return ""
        return yearMonth + "-" + day.toString().padStart(2, '0')
    }

    // True when a duty href belongs to an EARLIER day (an overnight TAIL shown in today's cell):
    // its DutyDate (e.g. `DutyDate=2026%2F06%2F01`) is strictly before this cell's date.
    private fun isOvernightTail(href: String, localDate: String): Boolean {
        if (localDate.isEmpty()) return false
        val raw = urlParam(href, "DutyDate") ?: return false
        // This is a plain string comparison. It follows date order only when both sides are
        // zero-padded YYYY-MM-DD.
        return normalizedDutyDate(raw) < localDate
    }

    // True when the calendar cell HOLDS an overnight tail (a DutySummary.aspx link whose DutyDate is
    // before this day).
    private fun holdsOvernightTail(cell: String, localDate: String): Boolean =
        allMatches(DUTY_SUMMARY_HREF, cell, groupIndex = 1).any {
            isOvernightTail(HTMLRegex.decodeEntities(it), localDate)
        }

    private val DUTY_SUMMARY_HREF = "href=\"([^\"]*DutySummary\\.aspx[^\"]*)\""

    // "2026/06/01" / "2026%2F06%2F01" → "2026-06-01": percent-decodes (the raw value when that
    // fails), then turns slashes into dashes.
    private fun normalizedDutyDate(raw: String): String =
        (removingPercentEncoding(raw) ?: raw).replace("/", "-")

    // UTF-8 percent-decoding; null on malformed escapes or an invalid UTF-8 result.
    private fun removingPercentEncoding(s: String): String? {
        // Input without `%` is returned as is, without any UTF-8 check.
        if ('%' !in s) return s
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '%') {
                if (i + 2 >= s.length) return null
                val h1 = Character.digit(s[i + 1], 16)
                val h2 = Character.digit(s[i + 2], 16)
                // Character.digit also accepts non-ASCII digits, so each hex digit must also be an
                // ASCII char.
                if (h1 < 0 || h2 < 0 || s[i + 1].code > 127 || s[i + 2].code > 127) return null
                out.write(h1 * 16 + h2)
                i += 3
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length) {
                // A surrogate pair is encoded together so it yields the code point's full
                // UTF-8 sequence.
                out.write(s.substring(i, i + 2).toByteArray(Charsets.UTF_8))
                i += 2
            } else {
                // Kotlin Strings are UTF-16; write each BMP char as its UTF-8 bytes.
                out.write(c.toString().toByteArray(Charsets.UTF_8))
                i += 1
            }
        }
        // REPORT makes an invalid byte sequence throw instead of being replaced, so a bad escape
        // gives null.
        return try {
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out.toByteArray()))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
    }

    // MARK: urls, regex, text

    // Query values are form-encoded (`+` = space), so `+` decodes to a space.
    private fun urlParam(url: String, name: String): String? {
        // `[?&]` stops "SimID" from matching inside a longer name. Only the first occurrence is
        // read, and `%` escapes are left undecoded.
        val value = firstGroup("[?&]$name=([^&]*)", url) ?: return null
        return value.replace("+", " ")
    }

    // Compiles `pattern` through HTMLRegex.
    private fun regex(pattern: String): Regex = HTMLRegex.regex(pattern)

    // Group 1, or the whole match (group 0) when [wholeMatch].
    private fun firstGroup(pattern: String, text: String, wholeMatch: Boolean = false): String? {
        val match = regex(pattern).find(text) ?: return null
        // A group that took no part in the match gives null.
        return match.groups[if (wholeMatch) 0 else 1]?.value
    }

    // Every `pattern` match's `group`, in order.
    private fun allMatches(pattern: String, text: String, groupIndex: Int): List<String> =
        allMatches(pattern, text, intArrayOf(groupIndex)).map { it[0] }

    // Every `pattern` match's requested `groupIndices`, in order.
    private fun allMatches(pattern: String, text: String, groupIndices: IntArray): List<List<String>> {
        val re = regex(pattern)
        return re.findAll(text).map { match ->
            groupIndices.map { index -> match.groups[index]?.value ?: "" }
        }.toList()
    }
}
