package com.caldazo.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/// A missing qualifier counts as loggable.
fun isLoggableQualifier(qualifier: String?): Boolean =
    qualifier?.let { DutyQualifier(it).isLoggable } ?: true

/// True when a segment is a flight with a loggable qualifier and a position other than SNY.
fun isFlightLoggable(dutyType: String, qualifier: String?, position: String?): Boolean =
    DutyKind(dutyType) == DutyKind.Flight &&
        isLoggableQualifier(qualifier) &&
        position != "SNY"

/// Row category of a duty. `Other` maps to "unknown".
fun dutyKind(forDutyType: String): PlanDutyKind = when (DutyKind(forDutyType)) {
    DutyKind.Flight, DutyKind.Deadhead -> PlanDutyKind.flight
    DutyKind.Sim -> PlanDutyKind.sim
    DutyKind.Ground -> PlanDutyKind.ground
    DutyKind.Standby -> PlanDutyKind.standby
    DutyKind.Leave -> PlanDutyKind.leave
    DutyKind.DayOff -> PlanDutyKind.dayoff
    is DutyKind.Other -> PlanDutyKind.unknown
}

/// Highest raw kind value first; ties keep their original order.
fun <T> prioritySorted(items: List<T>, by: (T) -> PlanDutyKind): List<T> =
    items.withIndex()
        .sortedWith(compareBy({ -by(it.value).rawValue }, { it.index }))
        .map { it.value }

// MARK: - Detail / summary regrouping

/// Builds the per-day cells of the month: each cell takes the highest-priority kind of the
/// duties spanning that day, and its items are sorted by priority.
fun planMonthSummary(duties: List<PlanDuty>): PlanMonthSummary {
    val map = LinkedHashMap<Int, PlanDayCell>()
    for (duty in duties) {
        if (duty.day == null) continue
        val text = if (duty.kind == PlanDutyKind.flight) {
            "${duty.shortFlightNo} ${duty.destIATA ?: ""}".trimSpacesAndTabs()
        } else {
            plainNonFlightCode(duty.flightNo)
        }
        // Because deadheads map to the flight kind, they count as loggable here when their
        // qualifier is; position is not checked, unlike isFlightLoggable.
        val loggable = duty.kind == PlanDutyKind.flight && isLoggableQualifier(duty.myQualifier)
        val range = duty.spanDays
        for (d in range.first..range.last) {
            val cell = map[d] ?: PlanDayCell(PlanDutyKind.dayoff)
            // Strict comparison: a cell starts as day off, and on equal raw values the kind
            // already there is kept.
            val kind = if (duty.kind.rawValue > cell.kind.rawValue) duty.kind else cell.kind
            // Days after the first of a span are marked as continuations.
            map[d] = PlanDayCell(kind, cell.items + PlanDayItem(text, duty.kind, duty.key, loggable, d != range.first))
        }
    }
    // Sorting waits until every duty is added; prioritySorted is stable, so equal kinds keep input
    // order.
    for (d in map.keys.toList()) {
        val cell = map.getValue(d)
        map[d] = cell.copy(items = prioritySorted(cell.items) { it.kind })
    }
    return PlanMonthSummary(map)
}

/// Retain only segments whose inclusive span contains [day], in priority order.
fun dutiesOnDay(duties: List<PlanDuty>, day: Int): List<PlanDuty> =
    prioritySorted(duties.filter { day in it.spanDays }) { it.kind }

/// Duties grouped by their day, days ascending, duties in priority order.
fun planListDays(duties: List<PlanDuty>): List<PlanListDay> {
    val map = HashMap<Int, MutableList<PlanDuty>>()
    for (duty in duties) {
        // Only the start day is used, so a multi-day duty is listed once.
        val day = duty.day ?: continue
        map.getOrPut(day) { ArrayList() }.add(duty)
    }
    return map.keys.sorted().map { day ->
        PlanListDay(day, prioritySorted(map.getValue(day)) { it.kind })
    }
}

/// First duty day on/after [today], ascending; falls back to the earliest day when none remain.
fun nextUpcomingDay(duties: List<PlanDuty>, today: Int): Int? {
    // Unlike planListDays, every day of each span counts. Example: spans 3–4 and 10 with today 12
    // give 3; no dated duties gives null.
    val days = duties
        .filter { it.day != null }
        .flatMap { it.spanDays.toList() }
        .toSet()
        .sorted()
    return days.firstOrNull { it >= today } ?: days.firstOrNull()
}

/// The system default time zone.
fun systemZone(): ZoneId = ZoneId.systemDefault()

/**
 * English locale keeps month and day names independent of the device language.
 */
fun gregorianFormatter(format: String, timeZone: ZoneId): DateTimeFormatter =
    DateTimeFormatter.ofPattern(format, Locale.ENGLISH).withZone(timeZone)

/// "14:29Z"-style UTC time.
fun hmZ(d: Instant): String = gregorianFormatter("HH:mm", ZoneId.of("UTC")).format(d) + "Z"

/// "YYYY-MM-DD" calendar date shifted by [days].
///
/// A non-conforming or invalid date returns null.
fun addingUTCDays(date: String, days: Int): String? {
    val m = Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matchEntire(date) ?: return null
    val y = m.groupValues[1].toInt()
    val mo = m.groupValues[2].toInt()
    val d = m.groupValues[3].toInt()
    // LocalDate.of throws on impossible dates such as month 13 or day 31 of a 30-day month;
    // runCatching turns that into null.
    val shifted = runCatching { LocalDate.of(y, mo, d) }.getOrNull()?.plusDays(days.toLong())
        ?: return null
    // Output is always zero-padded, even when the input used a one-digit month or day.
    return String.format(Locale.ROOT, "%04d-%02d-%02d", shifted.year, shifted.monthValue, shifted.dayOfMonth)
}

/// The given instant rendered as ISO-8601 at second precision with a trailing Z.
fun isoUTCString(date: Instant): String =
    DateTimeFormatter.ISO_INSTANT.format(date.truncatedTo(ChronoUnit.SECONDS))

/// Minutes → "H:MM".
fun hhmm(minutes: Int): String = "${minutes / 60}:${String.format(Locale.ROOT, "%02d", minutes % 60)}"

/// First five characters of the last non-empty part after splitting an ISO timestamp on "T".
/// Falls back to the given string.
fun hm(iso: String?, fallback: String): String {
    // Text without "T" is taken whole: "08:30:00" gives "08:30"; null or empty gives the fallback.
    val t = (iso ?: "").split("T").filter { it.isNotEmpty() }.lastOrNull()
    return if (t != null) t.take(5) else fallback
}

/// True for any Unicode number-category character (decimal digit, letter number, other number).
fun Char.isUnicodeNumber(): Boolean = when (Character.getType(this)) {
    // getType returns an Int while the category constants are Byte, hence toInt.
    Character.DECIMAL_DIGIT_NUMBER.toInt(),
    Character.LETTER_NUMBER.toInt(),
    Character.OTHER_NUMBER.toInt() -> true
    else -> false
}

/// Trims leading/trailing tabs and Unicode space separators (category Zs, which includes the
/// ASCII space); line breaks and other control characters are left.
fun String.trimSpacesAndTabs(): String {
    fun trimmable(c: Char): Boolean = c == ' ' || c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()
    var start = 0
    var end = length
    while (start < end && trimmable(this[start])) start++
    while (end > start && trimmable(this[end - 1])) end--
    return substring(start, end)
}
