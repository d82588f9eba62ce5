package com.caldazo.core

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

@Serializable
public data class NextDutySnapshot(
    val duties: List<Duty>,
) {
    @Serializable
    public data class Duty(
        /** Display line 1 ("BR8271", or the duty code for ground/office). */
        val title: String,
        /** Display line 2, e.g. "SPU → CGH"; null for non-flight duties. */
        val route: String? = null,
        /** DutyKind raw value. */
        val dutyType: String,
        /** ISO-8601 UTC report/briefing time. */
        val reportUTC: String? = null,
        /** "HH:MM" local report time. */
        val reportLocal: String? = null,
        /** ISO-8601 UTC instant the duty stops being upcoming (arrival/debrief). */
        val endUTC: String? = null,
    )

    public companion object {
        /** App Group shared with the widget target. */
        public const val appGroup: String = "group.com.caldazo.app"

        public const val fileName: String = "next-duties.json"

        /** 12h grace: added to a whole-day duty's plan date end, and the start look-back for duties without an end. */
        private const val PAST_GRACE_SECONDS: Long = 12L * 60 * 60

        /** Maximum number of duties kept in the snapshot. */
        public const val maxDuties: Int = 50

        /**
         * Build the snapshot from plan duties: days off and leave are skipped, ended duties
         * dropped, the rest sorted by local plan date and report time and capped at [maxDuties].
         * `now` is passed in so the cut-off can be controlled by the caller.
         */
        public fun build(from: List<PlanDuty>, now: Instant): NextDutySnapshot {
            class Row(val duty: Duty, val sortStart: String, val order: String)

            // Days off and leave are removed here, so they never count towards maxDuties.
            val rows = from
                .filter { val k = DutyKind(it.dutyType); k != DutyKind.DayOff && k != DutyKind.Leave }
                .map { d ->
                    val reportUTC = d.briefingUTC ?: d.depUTC
                    // Briefing wins over departure for both the UTC and the local report time.
                    val reportLocal = d.briefingLocal ?: d.depLocal
                    val reportLocalHHmm = reportLocal?.let { hhmm(it) }
                    // Ground/office duties have no arrival datetime — treat them as over at the
                    // end of their local plan date plus the 12h grace.
                    val groundEndUTC = parse(d.localDepDate + "T23:59:59Z")
                        ?.plusSeconds(PAST_GRACE_SECONDS)
                        ?.let(::isoString)
                    // Flights get a route line; ground duties have none. The Unicode-number
                    // rewrite of the title applies to flights only.
                    val kind = DutyKind(d.dutyType)
                    // A flight with no destination gets no route line.
                    val route = if (kind == DutyKind.Flight && d.destIATA != null) "${d.depAirport} → ${d.destIATA}" else null
                    // A non-flight duty without a code falls back to its flight number.
                    val title = if (kind == DutyKind.Flight) flightTitle(d.flightNo) else (d.nonFlightCode ?: d.flightNo)
                    // Start used by the look-back filter when the duty has no end.
                    val start = (reportUTC ?: (d.localDepDate + "T23:59:59Z"))
                    // Sort key: local plan date, then report time (duties without one last).
                    val key = "${d.localDepDate}|${reportUTC ?: "9999-12-31T23:59:59Z"}"
                    // End: debrief, else arrival; a duty without any report time gets the ground end.
                    val end = d.debriefingUTC ?: d.arrUTC ?: (if (reportUTC == null) groundEndUTC else null)
                    // The sort key compares as text, so dates and times order correctly only while
                    // they share one ISO layout. A missing report time sorts after every real time
                    // on its date.
                    Row(Duty(title, route, d.dutyType, reportUTC, reportLocalHHmm, end), start, key)
                }
                // Drop duties whose end has passed; without an end, keep those whose start is
                // still within the grace window.
                .filter { row ->
                    val endI = row.duty.endUTC?.let(::parse)
                    // The end must be strictly after now. A duty with no end stays while its start
                    // is under 12h old, and one whose start will not parse is always kept.
                    if (endI != null) endI > now
                    else (parse(row.sortStart) ?: Instant.MAX) > now.minusSeconds(PAST_GRACE_SECONDS)
                }
                .sortedBy { it.order }
                .take(maxDuties)
                .map { it.duty }
            // The cap applies after ended duties are dropped, so up to maxDuties upcoming duties
            // remain.
            return NextDutySnapshot(rows)
        }

        /**
         * Prefixes "BR" when the flight number starts with a Unicode number character;
         * any other code passes through untouched.
         */
        internal fun flightTitle(no: String): String =
            if (no.firstOrNull()?.isUnicodeNumber() == true) "BR$no" else no

        /** The five characters after 'T' ("…T06:30:00" → "06:30"); null if there is no 'T' or too few characters. */
        internal fun hhmm(local: String): String? {
            val t = local.indexOf('T')
            if (t < 0) return null
            val time = local.substring(t + 1)
            // Fewer than five characters after 'T', such as "6:30", give null rather than a
            // partial time.
            return if (time.length >= 5) time.take(5) else null
        }

        /**
         * Text must carry an offset such as "Z". Text without one, or malformed text, gives null
         * instead of throwing.
         */
        internal fun parse(iso: String): Instant? =
            runCatching { Instant.from(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(iso)) }.getOrNull()

        /**
         * Seconds are truncated, so the output never has a fraction, e.g. "…T11:59:59Z".
         */
        internal fun isoString(date: Instant): String =
            DateTimeFormatter.ISO_INSTANT.format(date.truncatedTo(ChronoUnit.SECONDS))
    }
}
