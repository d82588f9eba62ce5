/*
 * Turns a PlanDuty into card content: headline, subheadline, labelled time rows, colour token,
 * detail kind and, for flights only, flight times. build chooses rows by duty kind using shared
 * helpers that format times with a dash fallback, attach airport tags and count calendar-day
 * offsets between local ISO strings. Top-level helpers also build short labels, a report
 * countdown, duration labels and parse the stored UTC instants.
 */
package com.caldazo.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

data class PlanCardModel(
    val headline: String,
    val routeSubheadline: String?,
    val bodyRows: List<PlanCardRow>,
    val colorToken: PlanCardColorToken,
    val detail: PlanCardDetail,
    val flightTimes: PlanCardFlightTimes?
) {
    private companion object {
        /**
         * The when over duty.kind assigns every val once per branch, so any new PlanDutyKind must
         * get its own branch or join an existing one.
         */
        fun build(duty: PlanDuty, showsDetail: Boolean): PlanCardModel {
            val headline: String
            val subheadline: String?
            val rows: List<PlanCardRow>
            val flightTimes: PlanCardFlightTimes?
            when (duty.kind) {
                PlanDutyKind.flight -> {
                    headline = duty.displayFlightNo
                    subheadline = duty.routeText
                    // Briefing and debriefing fall back to departure and arrival when missing, so
                    // START and END are never blank just because briefing data is absent.
                    val briefingLocal = duty.briefingLocal ?: duty.depLocal
                    val debriefingLocal = duty.debriefingLocal ?: duty.arrLocal
                    val brief = hmDash(briefingLocal)
                    val debrief = hmDash(debriefingLocal)
                    val arrTag = if (duty.destIATA.isNullOrEmpty()) duty.depAirport else duty.destIATA!!
                    rows = listOf(
                        PlanCardRow("START", brief, timeAnnotation(brief, duty.depAirport)),
                        PlanCardRow(
                            "END", debrief,
                            timeAnnotation(debrief, arrTag + dayOffsetSuffix(briefingLocal, debriefingLocal))
                        )
                    )
                    flightTimes = PlanCardFlightTimes(duty)
                }
                PlanDutyKind.sim -> {
                    headline = planCardRawCode(duty)
                    subheadline = null
                    // Simulator rows reuse tailNo as the simulator identifier and show a dash when
                    // it is null.
                    val start = hmDash(duty.briefingLocal ?: duty.depLocal)
                    val end = hmDash(duty.debriefingLocal ?: duty.arrLocal)
                    rows = listOf(
                        PlanCardRow("BRIEFING", start, timeAnnotation(start, duty.depAirport)),
                        PlanCardRow("DEBRIEFING", end),
                        PlanCardRow("SIMULATOR", duty.tailNo ?: "—")
                    )
                    flightTimes = null
                }
                PlanDutyKind.standby, PlanDutyKind.ground, PlanDutyKind.dayoff,
                PlanDutyKind.leave, PlanDutyKind.unknown -> {
                    headline = planCardRawCode(duty)
                    subheadline = null
                    // Non-flight kinds ignore briefing fields and use only departure and arrival
                    // times; END's annotation is just the day suffix, so it is null on same-day
                    // duties.
                    val start = hmDash(duty.depLocal)
                    val end = hmDash(duty.arrLocal)
                    rows = listOf(
                        PlanCardRow("START", start, timeAnnotation(start, duty.depAirport)),
                        PlanCardRow("END", end, timeAnnotation(end, dayOffsetSuffix(duty.depLocal, duty.arrLocal)))
                    )
                    flightTimes = null
                }
            }
            // Unknown duties get the Review token; for the rest, the flag is true only for flights
            // whose qualifier isLoggableQualifier accepts.
            val colorToken = if (duty.kind == PlanDutyKind.unknown) PlanCardColorToken.Review else
                PlanCardColorToken.Slot(duty.kind, duty.kind == PlanDutyKind.flight && isLoggableQualifier(duty.myQualifier))
            val detail = if (showsDetail) {
                if (duty.kind == PlanDutyKind.flight) PlanCardDetail.flight else PlanCardDetail.nonFlight
            } else {
                PlanCardDetail.none
            }
            return PlanCardModel(headline, subheadline, rows, colorToken, detail, flightTimes)
        }
    }

    constructor(duty: PlanDuty, showsDetail: Boolean) : this(build(duty, showsDetail))

    private constructor(m: PlanCardModel) : this(
        m.headline, m.routeSubheadline, m.bodyRows, m.colorToken, m.detail, m.flightTimes
    )
}

internal fun hmDash(iso: String?): String = hm(iso, "—")

/** Day number of the YYYY-MM-DD part of an ISO string, used for day differences.  */
private fun dayNumber(iso: String?): Int? {
    // Only the first ten characters are read, so any time part after the date is ignored.
    if (iso == null || iso.length < 10) return null
    val parts = iso.substring(0, 10).split("-").filter { it.isNotEmpty() }
    if (parts.size != 3) return null
    val y = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    val d = parts[2].toIntOrNull() ?: return null
    if (m !in 1..12 || d !in 1..31) return null
    // days-from-civil
    val yy = if (m <= 2) y - 1 else y
    // Years are grouped into 400-year eras of 146097 days; the subtraction makes the division
    // round down for negative years.
    val era = (if (yy >= 0) yy else yy - 399) / 400
    val yoe = yy - era * 400
    // Months are renumbered from March, so March is 0 and February 11; the leap day then falls at
    // the end of the shifted year.
    val mm = if (m > 2) m - 3 else m + 9
    // For March 1st, mm is 0 and doy is (0 + 2) / 5 + 1 − 1 = 0.
    val doy = (153 * mm + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    return era * 146097 + doe
}

/**
 * Returns an empty string when either side has no parsable date, so callers can append the result
 * unconditionally.
 */
internal fun dayOffsetSuffix(from: String?, to: String?): String {
    val f = dayNumber(from) ?: return ""
    val t = dayNumber(to) ?: return ""
    if (t == f) return ""
    // From the 31st of one month to the 1st of the next gives " +1"; earlier targets use a
    // typographic minus sign, not a hyphen.
    return if (t > f) " +${t - f}" else " −${f - t}"
}

internal fun timeAnnotation(value: String?, tag: String?): String? {
    val t = (tag ?: "").trimSpacesAndTabs()
    // Nothing is annotated when the time is a dash or the trimmed tag is blank.
    if (value == "—" || t.isEmpty()) return null
    return t
}

/**
 * nonFlightCode wins when non-null; otherwise flightNo, or dutyType when flightNo is empty.
 */
internal fun planCardRawCode(d: PlanDuty): String = d.nonFlightCode ?: d.flightNo.ifEmpty { d.dutyType }

/** Short label: flight number with destination for flights, raw duty code otherwise.  */
fun planCardShortLabel(d: PlanDuty): String {
    if (d.kind != PlanDutyKind.flight) return planCardRawCode(d)
    val dest = d.destIATA
    return if (!dest.isNullOrEmpty()) "${d.displayFlightNo} → $dest" else d.displayFlightNo
}

/** Report-centered countdown text, evaluated at `now`.  */
fun planReportCountdown(duty: PlanDuty, now: Instant): String? {
    // Report means briefingUTC, falling back to depUTC; an unparsable value gives no countdown.
    val report = parseUTCInstant(duty.briefingUTC ?: duty.depUTC) ?: return null
    val secondsToReport = Duration.between(now, report).toNanos() / 1_000_000_000.0

    // Minutes are truncated, so 3725 s gives "report in 1h 2m". At a day or
    // more, the minutes are dropped.
    if (secondsToReport > 60) {
        val totalMin = (secondsToReport.toInt()) / 60
        val d = totalMin / 1440
        val h = (totalMin % 1440) / 60
        val m = totalMin % 60
        return when {
            d > 0 -> if (h == 0) "report in ${d}d" else "report in ${d}d ${h}h"
            h == 0 -> "report in ${m}m"
            m == 0 -> "report in ${h}h"
            else -> "report in ${h}h ${m}m"
        }
    }
    // Within 60 seconds either side of report the text is "report now"; past that, the duty's end
    // decides whether anything is shown.
    if (secondsToReport > -60) return "report now"
    val end = parseUTCInstant(duty.arrUTC ?: duty.debriefingUTC) ?: return null
    if (now >= end) return null
    if (duty.kind != PlanDutyKind.flight) return "in progress"
    // A flight counts as airborne once depUTC has passed; before that, or when depUTC is
    // unparsable, it is still in briefing.
    val dep = parseUTCInstant(duty.depUTC)
    if (dep != null && now >= dep) return "in flight"
    return "briefing started"
}

/** Duration label such as "45m", "2h" or "2h 05m"; negative values count as zero.  */
fun planDurationText(minutes: Int): String {
    val mm = maxOf(0, minutes)
    val h = mm / 60
    val m = mm % 60
    if (h == 0) return "${m}m"
    if (m == 0) return "${h}h"
    // 125 minutes gives "2h 05m"; the single-digit minutes are zero-padded only when hours are
    // present.
    return "${h}h ${m.toString().padStart(2, '0')}m"
}

/** Parse the ISO UTC instants stored in PlanDuty (…Z); null if malformed.  */
fun parseUTCInstant(iso: String?): Instant? {
    // The whole string must match, so fractional seconds or numeric offsets instead of Z yield
    // null.
    val regex = Regex("""(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})Z""")
    val g = regex.matchEntire(iso ?: return null)?.groupValues ?: return null
    val n = g.drop(1).map { it.toInt() }
    // Values that match the pattern but are out of range, such as month 13 or day 30 in February,
    // make LocalDateTime.of throw, which becomes null.
    return runCatching {
        LocalDateTime.of(n[0], n[1], n[2], n[3], n[4], n[5]).toInstant(ZoneOffset.UTC)
    }.getOrNull()
}
