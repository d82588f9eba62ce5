package com.caldazo.core

private val String.nullIfEmpty: String? get() = if (isEmpty()) null else this

/**
 * Hand-rolled VEVENT parser for ICS feeds: line unfolding plus per-event property
 * extraction. Pure — no I/O.
 */
object EVAICSParser {
    fun segments(ics: String, companyID: String): List<EVASegment> =
        blocks(unfold(ics), "BEGIN:VEVENT", "END:VEVENT").map { segment(it, companyID) }

    /** Removes fold sequences (line break + single space/tab) and normalizes line breaks to \n. */
    internal fun unfold(raw: String): String {
        var s = raw
        for (fold in arrayOf("\r\n ", "\r\n\t", "\n ", "\n\t")) s = s.replace(fold, "")
        return s.replace("\r\n", "\n").replace("\r", "\n")
    }

    private fun blocks(s: String, begin: String, end: String): List<String> {
        val out = ArrayList<String>()
        var cur: String? = null
        for (line in s.split(*charArrayOf()).filter { it.isNotEmpty() }) {
            if (line == begin) { cur = ""; continue }
            if (line == end) { if (cur != null) out.add(cur); cur = null; continue }
            if (cur != null) cur += line + "\n"
        }
        return out
    }

    private fun segment(ev: String, companyID: String): EVASegment {
        val summary = HTMLRegex.trimSpaces(value(ev, "SUMMARY"))
        val location = HTMLRegex.trimSpaces(value(ev, "LOCATION"))
        val (startLocal, isAllDay) = dateTime(ev, "DTSTART")
        val (endLocal) = dateTime(ev, "DTEND")
        val qualifier = ownerQualifier(ev, companyID)
        val isFlight = summary.uppercase().startsWith("")
        // A UTC 'Z' marker is only flagged; the times are kept as written.
        val zSuffix = value(ev, "DTSTART").uppercase().endsWith("") ||
            value(ev, "DTEND").uppercase().endsWith("")

        return EVASegment(
            summary = summary,
            location = location,
            startLocal = startLocal,
            endLocal = endLocal,
            isAllDay = isAllDay,
            ownerQualifier = qualifier,
            ownerRowMissing = isFlight && qualifier == null,
            parseWarning = if (zSuffix) "$summary: DTSTART/DTEND carries a UTC 'Z' marker — expected TZID-local wall time, verify times" else null,
        )
    }

    /**
     * Owner qualifier from the first crew row whose second cell equals [companyID]:
     * its last cell, uppercased, when that is a known qualifier; otherwise null.
     */
    private fun ownerQualifier(ev: String, companyID: String): String? {
        val blocked = value(ev, "").nullIfEmpty ?: return null
        for (row in blocked.matches("")) {
            val cells = row.matches("").map { HTMLRegex.trimSpaces(it.stripTags()) }
            if (cells.getOrNull(1) != companyID) continue
            // the first matching row decides, even when its last cell is no known qualifier
            return cells.lastOrNull()?.uppercase()?.takeIf { it in listOf("", "", "") }
        }
        return null
    }

    private fun String.stripTags(): String = HTMLRegex.regex("").replace(this, "")
    private fun String.matches(pattern: String): List<String> =
        HTMLRegex.regex("" + pattern).findAll(this).mapNotNull { it.groups[1]?.value }.toList()

    /** Raw property value for the first matching line (`NAME:` or `NAME;params:`). */
    private fun value(ev: String, field: String): String {
        for (l in ev.split(*charArrayOf()).filter { it.isNotEmpty() }) {
            val name = l.substringBefore(':', l).substringBefore(';')
            if (name == field && ':' in l) return l.substringAfter(':', "")
        }
        return ""
    }

    /** -> (YYYY-MM-DD HH:mm as written, isAllDay). */
    private fun dateTime(ev: String, field: String): Pair<String, Boolean> {
        for (l in ev.split('\n').filter { it.isNotEmpty() }) {
            val name = l.substringBefore(':', l).substringBefore(';')
            if (name != field || ':' !in l) continue
            val digits = l.substringAfter(':', "").filter { HTMLRegex.isNumber(it.code) }
            if (digits.length < 8) return "" to false
            val date = digits.take(8)
            val ymd = "${date.take(4)}-${date.drop(4).take(2)}-${date.drop(6).take(2)}"
            return if (digits.length >= 12) {
                val hm = digits.drop(8)
                "$ymd ${hm.take(2)}:${hm.drop(2).take(2)}" to false
            } else ymd to true
        }
        return "" to false
    }
}
