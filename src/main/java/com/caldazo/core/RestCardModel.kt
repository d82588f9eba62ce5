/*
 * Turns a layover context and rest plan into display-ready strings, rows and timeline geometry for
 * the Rest Card. The public constructor runs build in the companion object and copies the result
 * through the private constructor. build renders all times in the station's fixed UTC offset. It
 * chooses the hero text by whether the plan has a sleep window, pads the span of plan instants by
 * two hours on each side, and maps each instant onto a 0–1 fraction of that span. sixHourTicks
 * then labels the span at a widened step.
 */
package com.caldazo.core

import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pre-computes every derived string the Rest Card needs plus the
 * fractional coordinates of its timeline bar.
 */
data class RestCardModel(
    val metaLeft: String,
    val metaRight: String,
    val hero: String,
    val heroSubline: String,
    val isNoOverlap: Boolean,
    val sleepStatLabel: String,
    /** "HH:mm–HH:mm" sleep window, or "NO OVERLAP". */
    val sleepStatValue: String,
    val bar: RestCardBar,
    val rows: List<RestCardRow>,
    val footer: String,
) {
    /**
     * Every field is derived by build, so callers never assemble the display strings themselves.
     */
    constructor(
        pilotBase: String,
        station: String,
        context: LayoverContext,
        plan: RestPlan,
    ) : this(build(pilotBase, station, context, plan))

    /**
     * Unpacks an already-built model into the primary constructor; its single RestCardModel
     * parameter keeps it distinct from the public four-argument form.
     */
    private constructor(m: RestCardModel) : this(
        m.metaLeft,
        m.metaRight,
        m.hero,
        m.heroSubline,
        m.isNoOverlap,
        m.sleepStatLabel,
        m.sleepStatValue,
        m.bar,
        m.rows,
        m.footer,
    )

    companion object {
        private fun build(
            pilotBase: String,
            station: String,
            context: LayoverContext,
            plan: RestPlan,
        ): RestCardModel {
            // Offset minutes become seconds, so -300 becomes -05:00; ZoneOffset rejects values
            // beyond ±18 hours, and runCatching then falls back to UTC.
            val zone = runCatching {
                java.time.ZoneOffset.ofTotalSeconds(context.stationUTCOffsetMinutes * 60)
            }.getOrDefault(java.time.ZoneOffset.UTC)
            val hmFmt = gregorianFormatter("HH:mm", zone)
            val monthFmt = gregorianFormatter("MMM", zone)
            val dayFmt = gregorianFormatter("dd", zone)

            val metaLeft = "REST PLAN · $station LOCAL"
            // The date range comes from the legal rest window, not from the plan instants, and is
            // formatted in the station zone.
            val metaRight = dateRange(
                context.legalRestWindowUTC.startUTC,
                context.legalRestWindowUTC.endUTC,
                monthFmt, dayFmt,
            )

            // A missing sleep window changes the hero, the subline, the sleep stat and the SLEEP
            // row together.
            val isNoOverlap = plan.sleepWindow == null
            val hero: String
            val heroSubline: String
            if (isNoOverlap) {
                hero = "NO USABLE OVERLAP"
                heroSubline = plan.noOverlapReason
                    ?: "No usable overlap between habitual sleep and this layover's rest period."
            } else {
                hero = "$pilotBase → $station"
                val tz = context.timeZonesCrossed
                // The sign of timeZonesCrossed gives the direction: 3 gives "3 ZONES · EASTWARD",
                // -1 gives "1 ZONE · WESTWARD" and 0 gives "0 ZONES · NO SHIFT".
                val dir = when {
                    tz > 0 -> "EASTWARD"
                    tz < 0 -> "WESTWARD"
                    else -> "NO SHIFT"
                }
                heroSubline = "${abs(tz)} ZONE${if (abs(tz) == 1) "" else "S"} · $dir"
            }

            val sleepStatValue = plan.sleepWindow
                ?.let { "${hmFmt.format(it.startUTC)}–${hmFmt.format(it.endUTC)}" }
                ?: "NO OVERLAP"

            // Timeline span: earliest to latest plan instant, ± 2h slack.
            val window = listOfNotNull(
                plan.lightSeek.startUTC, plan.lightSeek.endUTC,
                plan.lightAvoid.startUTC, plan.lightAvoid.endUTC,
                plan.caffeineCutoffUTC,
                context.legalRestWindowUTC.startUTC,
                plan.sleepWindow?.startUTC,
                plan.sleepWindow?.endUTC,
            )
            // The legal rest end is not in the list, so the span only covers it if a plan instant
            // does. For example, instants from 22:00 to 08:00 give a span of 20:00–10:00, 14
            // hours.
            val spanStart = (window.minOrNull() ?: context.legalRestWindowUTC.startUTC)
                .plusSecondsD(-2 * 3600.0)
            val spanEnd = (window.maxOrNull() ?: context.legalRestWindowUTC.endUTC)
                .plusSecondsD(2 * 3600.0)

            // Measures seconds from spanStart as a share of the whole span and clamps it. With a
            // 14-hour span, an instant 3.5 hours in gives 0.25.
            fun frac(t: Instant): Double {
                if (spanEnd <= spanStart) return 0.0
                return ((secondsBetween(spanStart, t)) / secondsBetween(spanStart, spanEnd))
                    .coerceIn(0.0, 1.0)
            }

            // min and max keep each range ascending even if a window's end precedes its start.
            val sleep = plan.sleepWindow?.let {
                min(frac(it.startUTC), frac(it.endUTC))..max(frac(it.startUTC), frac(it.endUTC))
            }
            val seek = min(frac(plan.lightSeek.startUTC), frac(plan.lightSeek.endUTC))..
                max(frac(plan.lightSeek.startUTC), frac(plan.lightSeek.endUTC))
            val avoid = min(frac(plan.lightAvoid.startUTC), frac(plan.lightAvoid.endUTC))..
                max(frac(plan.lightAvoid.startUTC), frac(plan.lightAvoid.endUTC))
            val caffeine = frac(plan.caffeineCutoffUTC)

            // Ticks share the same spanStart and spanEnd as frac, so tick and range fractions line
            // up on one scale.
            val ticks = sixHourTicks(spanStart, spanEnd, zone, hmFmt)

            val bar = RestCardBar(
                sleepRange = sleep,
                seekRange = seek,
                avoidRange = avoid,
                caffeineFraction = caffeine,
                ticks = ticks,
            )

            // The SLEEP row repeats the sleepStatValue text; the rows always appear in this fixed
            // order of four.
            val rows = listOf(
                RestCardRow(
                    "SLEEP",
                    plan.sleepWindow
                        ?.let { "${hmFmt.format(it.startUTC)}–${hmFmt.format(it.endUTC)}" }
                        ?: "NO OVERLAP",
                ),
                RestCardRow(
                    "SEEK LIGHT",
                    "${hmFmt.format(plan.lightSeek.startUTC)}–${hmFmt.format(plan.lightSeek.endUTC)}",
                ),
                RestCardRow(
                    "AVOID LIGHT",
                    "${hmFmt.format(plan.lightAvoid.startUTC)}–${hmFmt.format(plan.lightAvoid.endUTC)}",
                ),
                RestCardRow("LAST CAFFEINE", hmFmt.format(plan.caffeineCutoffUTC)),
            )

            return RestCardModel(
                metaLeft = metaLeft,
                metaRight = metaRight,
                hero = hero,
                heroSubline = heroSubline,
                isNoOverlap = isNoOverlap,
                sleepStatLabel = "SLEEP",
                sleepStatValue = sleepStatValue,
                bar = bar,
                rows = rows,
                footer = "EAGLECREW",
            )
        }

        private fun dateRange(
            start: Instant,
            end: Instant,
            monthFmt: DateTimeFormatter,
            dayFmt: DateTimeFormatter,
        ): String {
            val m1 = monthFmt.format(start).uppercase(java.util.Locale.ROOT)
            val m2 = monthFmt.format(end).uppercase(java.util.Locale.ROOT)
            val d1 = dayFmt.format(start)
            val d2 = dayFmt.format(end)
            // The same month and day give "MAR 04", the same month gives "MAR 04–05", and
            // otherwise "MAR 31–APR 01".
            return if (m1 == m2 && d1 == d2) "$m1 $d1"
            else if (m1 == m2) "$m1 $d1–$d2"
            else "$m1 $d1–$m2 $d2"
        }

        private fun sixHourTicks(
            spanStart: Instant,
            spanEnd: Instant,
            zone: java.time.ZoneId,
            hmFmt: DateTimeFormatter,
        ): List<RestCardTick> {
            if (spanEnd <= spanStart) return emptyList()
            val totalSec = secondsBetween(spanStart, spanEnd)
            val sixHSec = 6 * 3600.0
            var stepSec = sixHSec
            // Widen the step in 6h increments until at most 6 intervals remain.
            while (totalSec / stepSec > 6) stepSec += sixHSec

            // Steps of a day or more switch labels to the day of month, since HH:mm would repeat.
            val labelUseDate = stepSec >= 24 * 3600.0
            val ticks = mutableListOf<RestCardTick>()
            var cur = spanStart
            val labelFmt = if (labelUseDate) {
                gregorianFormatter("dd", zone)
            } else hmFmt
            // Ticks start at spanStart rather than on clock hours, and spanEnd gets a tick only
            // when it lands exactly on a step.
            while (cur <= spanEnd) {
                val label = labelFmt.format(cur)
                val f = secondsBetween(spanStart, cur) / totalSec
                ticks.add(RestCardTick(label, f))
                cur = cur.plusSecondsD(stepSec)
            }
            return ticks
        }
    }
}
