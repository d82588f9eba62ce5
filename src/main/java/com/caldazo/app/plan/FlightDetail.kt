/*
 * Turns one logbook record and its crew list into display strings, then lays them out as the
 * detail screen for that flight. FlightDetail computes almost every value once, when it is built;
 * FlightDetailBody and its private composables only read those fields and never write back. The
 * stack runs top to bottom: hero card, local/UTC time box, identity grid, optional crew, bus
 * section, duty log and provenance card. Durations always use the same precedence: the official
 * (actual) value, then the manual value, then the scheduled one. "—" marks unknown values, and the
 * composables compare against it to hide the duration pill and its caption.
 */
package com.caldazo.app.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caldazo.app.Chip
import com.caldazo.app.FontScale
import com.caldazo.app.Glyphs
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.bus.FlightBusSection
import com.caldazo.core.AirportICAO
import com.caldazo.core.AirportInfo
import com.caldazo.core.BusFlight
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.FlightHeroFormat
import com.caldazo.core.FlightHeroSide
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.LogbookEntryRecord

/**
 * Presentation model for one flight's detail, computed once from the record.
 *
 * The timeline runs briefing → departure → arrival → debriefing.
 */
class FlightDetail(r: LogbookEntryRecord, val crew: List<CrewMemberRecord>) {
    val flt = r.flightNo

    // Planned IATA codes win over the logged airports.
    val busFlight = BusFlight(
        r.flightNo, r.depAirportIATA ?: r.depAirport, r.depLocal,
        r.arrAirportIATA ?: r.arrAirport, r.arrLocal)
    /**
     * Built from the display airports rather than the logged codes. It appears in the hero only
     * when neither side carries a time.
     */
    val route = "${r.displayDepAirport} → ${r.displayArrAirport ?: "—"}"

    // ICAO codes from the bundled table; anything unresolved falls back to
    // the logged code, a missing arrival shows "—".
    val icaoRoute: String = run {
        // The table is read once per FlightDetail, while this initializer runs. Lookups use the
        // logged code, not the IATA field.
        val m = AirportICAO.bundled()
        val dep = (m[r.depAirport] ?: r.depAirport)
        val arr = r.arrAirport?.let { m[it] ?: it } ?: "—"
        "$dep → $arr"
    }

    /** Notice for a diverted segment, showing the planned route. */
    val divertedNote: String? = if (r.isDiverted) {
        // The planned codes use the same IATA-first precedence as busFlight. If both arrival
        // fields are null, the note ends in "→ —".
        val plannedDep = r.depAirportIATA ?: r.depAirport
        val plannedArr = r.arrAirportIATA ?: r.arrAirport ?: "—"
        "diverted · planned $plannedDep → $plannedArr"
    } else null

    /** Schedule-check discrepancy flag. */
    val icsDiscrepancy: Boolean = r.icsDiscrepancy != 0

    // The logged aircraft type wins over the scheduled one.
    val type: String = r.loggedAcType ?: r.acType ?: "—"
    /**
     * Unlike type, tail has no scheduled fallback. A null tail shows "—".
     */
    val tail: String = r.tailNo ?: "—"
    /**
     * Joins the same three fields as entryKey with " | ". The provenance card shows it as the
     * "Stable key" row.
     */
    val key = "${r.flightNo} | ${r.localDepDate} | ${r.depAirport}"

    /** Structured identity of this entry. */
    val entryKey = LogbookEntryKey(
        r.flightNo, r.localDepDate, r.depAirport)

    /**
     * One timeline row, with every field already formatted. TimeBox passes the strings through
     * unchanged.
     */
    class TL(
        val label: String,
        val local: String,
        val utc: String,
        val localDate: String,
        val utcDate: String
    )

    /**
     * Always four rows in this fixed order, whatever times the record has. How a missing time
     * looks depends only on what hmUI, hmZUI and monthDayUI return for it.
     */
    val timeline: List<TL> = listOf(
        TL("Briefing", hmUI(r.briefingLocal), hmZUI(r.briefingUTC),
            monthDayUI(r.briefingLocal), monthDayUI(r.briefingUTC)),
        TL("Departure", hmUI(r.depLocal), hmZUI(r.depUTC),
            monthDayUI(r.depLocal), monthDayUI(r.depUTC)),
        TL("Arrival", hmUI(r.arrLocal), hmZUI(r.arrUTC),
            monthDayUI(r.arrLocal), monthDayUI(r.arrUTC)),
        TL("Debriefing", hmUI(r.debriefingLocal), hmZUI(r.debriefingUTC),
            monthDayUI(r.debriefingLocal), monthDayUI(r.debriefingUTC))
    )

    /** Scheduled duration, or "—" when unknown. */
    val schedTime: String = r.scheduledFlightMin?.let { durationString(it) } ?: "—"

    /** Official (actual) duration — null = not logged. */
    val official: String? = r.actualFlightMin?.let { durationString(it) }
    /** Manual duration — null = not derived. */
    val manual: String? = r.manualFlightMin?.let { durationString(it) }
    /** The loggable value: official if logged, else manual. */
    val loggable: String? get() = official ?: manual

    /** Caption for the hero duration, based on which values exist. */
    val durationCaption: String
        get() = FlightHeroFormat.durationCaption(official != null, manual != null)

    /** Hero sides for departure and arrival. */
    val dep: FlightHeroSide = FlightHeroFormat.side(
        r.displayDepAirport,
        r.depUTC,
        r.depLocal,
        AirportInfo.info(r.depAirport)?.tz
    )
    /**
     * When the display arrival is null, the code falls back to "—". The arrival time zone is
     * looked up only for a non-null arrAirport, while the departure side always looks up its zone.
     */
    val arr: FlightHeroSide = FlightHeroFormat.side(
        r.displayArrAirport ?: "—",
        r.arrUTC,
        r.arrLocal,
        r.arrAirport?.let { AirportInfo.info(it)?.tz }
    )

    /** The hero duration shown: official if logged, else manual, else schedule. */
    val heroDuration: String get() = loggable ?: schedTime

    /** True if either side carries a time. */
    val heroHasTimes: Boolean get() = dep.hasTime || arr.hasTime

    // Parser version tag.
    val parser = "v${r.parserVersion}"

    /** Where the duration comes from. */
    val source: String = when {
        // Checks the raw minutes in the same order as loggable. With actual 125 and manual 130,
        // the source reads "Crew Log Hours" and the hero uses the official value.
        r.actualFlightMin != null -> "Crew Log Hours"
        r.manualFlightMin != null -> "Manual"
        else -> "Schedule"
    }
}

// ═══════════ Duty detail ═══════════
// Hero, local/UTC times, identity, crew, bus, change log and provenance of one flight.

@Composable
fun FlightDetailBody(detail: FlightDetail, onColleague: (CrewMemberRecord) -> Unit) {
    // The section order here is the on-screen order. Only the crew section is conditional.
    Column(Modifier.fillMaxWidth()) {
        Hero(detail)
        DetailSection("Time · Local / UTC")
        TimeBox(detail)
        DetailSection("Identity")
        Box(Modifier.fillMaxWidth().sectionCard().padding(14.dp)) {
            FlowGrid(
                listOf(
                    "DUTY" to "FLIGHT",
                    "TYPE" to detail.type,
                    "TAIL" to detail.tail,
                ),
            )
        }
        // With an empty crew list, neither the header nor the section is drawn; no placeholder
        // takes their place.
        if (detail.crew.isNotEmpty()) {
            DetailSection("Crew")
            CrewSection(detail.crew, onColleague)
        }
        // The bus section receives busFlight, which carries the planned IATA codes rather than the
        // logged airports.
        FlightBusSection(detail.busFlight)
        DutyLogSection(detail.entryKey)
        // Provenance is shown for every record, not only official ones. Green seal =
        // verified official record; muted outline seal = any other record.
        val verified = detail.official != null
        // Verification depends on the official duration alone. A manual-only record therefore gets
        // the outline seal, even though its hero chip says MANUAL.
        val seal = if (verified) Glyphs.seal else Glyphs.sealOutline
        val sealColor = if (verified) Pal.green else Pal.muted
        val provenanceTitle = if (verified) "Record verified" else "Record details"
        ProvenanceCard(icon = seal, tint = sealColor, title = provenanceTitle) {
            // Hairlines sit between the three rows, so none follows the last one.
            MetaKV("Stable key", detail.key)
            Hairline(Modifier.padding(horizontal = 13.dp))
            MetaKV("Source", detail.source)
            Hairline(Modifier.padding(horizontal = 13.dp))
            MetaKV("Parser", detail.parser)
        }
    }
}

// ─── Hero ───────────────────────────────────────────────────────────────────────

@Composable
private fun Hero(detail: FlightDetail) {
    // True when an official or manual duration exists. It only switches the duration pill between
    // ink (logged) and ink2 (schedule only).
    val actual = detail.loggable != null
    Column(
        Modifier.fillMaxWidth().padding(top = Space.xs).sectionCard(Radius.hero).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Tx(
                detail.flt,
                TextToken.mono(28f, FontWeight.SemiBold),
                Pal.ink,
                modifier = Modifier.weight(1f),
            )
            // Exactly one chip is shown, chosen in the same official → manual → scheduled order as
            // heroDuration.
            if (detail.official != null) Chip("OFFICIAL ✓", Pal.green, Pal.greenBG)
            else if (detail.manual != null) Chip("MANUAL", Pal.amber, Pal.amberBG)
            else Chip("SCHEDULED", Pal.muted, Pal.segbg)
        }
        Tx(detail.icaoRoute, TextToken.mono(12f), Pal.muted)
        // heroHasTimes is true if either side has a time. A flight with only a departure time
        // still gets the full instrument.
        if (detail.heroHasTimes) {
            TimeInstrument(detail, actual)
        } else {
            // No times to show in the hero: show the route as the subject instead.
            Tx(detail.route, TextToken.mono(19f), Pal.ink2)
        }
        // divertedNote is null for any segment that is not diverted, so nothing is drawn for
        // those.
        detail.divertedNote?.let { Tx(it, FontScale.caption, Pal.muted) }
        // Any non-zero value in the record's integer flag counts as a discrepancy.
        if (detail.icsDiscrepancy) {
            Tx("⚠ Differs from EVA calendar", FontScale.caption, Pal.amber)
        }
    }
}

/**
 * Draws a four-row grid with departure values on the left and arrival values on the right. The
 * rows are codes, local times, dates and UTC times. dur is read once so the connector and the
 * caption agree on whether a duration exists.
 */
@Composable
private fun TimeInstrument(detail: FlightDetail, actual: Boolean) {
    val dur = detail.heroDuration

    // One row of the instrument: departure side, middle, arrival side.
    @Composable
    fun line(
        first: @Composable () -> Unit,
        center: @Composable () -> Unit,
        third: @Composable () -> Unit,
        centered: Boolean = false,
    ) {
        // Without centered, the boxes are weighted 1 : 1.1 : 1, so the middle gets about 35% of
        // the width. With centered, the side boxes wrap their content and the middle takes all
        // remaining space, so the large local times hug the edges and the connector stretches
        // between them.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                if (centered) Modifier else Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                first()
            }
            Box(
                Modifier.weight(if (centered) 1f else 1.1f).padding(horizontal = Space.s),
                contentAlignment = Alignment.Center,
            ) {
                center()
            }
            Box(
                if (centered) Modifier else Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                third()
            }
        }
    }

    Column(
        Modifier.fillMaxWidth().padding(top = Space.s),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Top row: the airport codes, with a small plane glyph between them.
        line(
            first = {
                Tx(detail.dep.code, TextToken.mono(15f, FontWeight.SemiBold), Pal.ink)
            },
            center = { Glyphs.PlaneRight(10.dp, Pal.faint) },
            third = {
                Tx(detail.arr.code, TextToken.mono(15f, FontWeight.SemiBold), Pal.ink)
            },
        )
        // The only centered row, so the duration connector spans whatever width the two local
        // times leave.
        line(
            centered = true,
            first = {
                Tx(detail.dep.local, TextToken.mono(28f, FontWeight.SemiBold), Pal.ink2)
            },
            center = { DurationConnector(dur, actual) },
            third = {
                Tx(detail.arr.local, TextToken.mono(28f, FontWeight.SemiBold), Pal.ink2)
            },
        )
        line(
            first = {
                Tx(detail.dep.date, TextToken.sans(11f, FontWeight.SemiBold), Pal.muted)
            },
            center = {
                if (dur != "—") {
                    // The caption appears only when a duration exists, so an unknown duration
                    // leaves this middle cell empty.
                    Tx(
                        detail.durationCaption,
                        TextToken.sans(9f, FontWeight.Bold),
                        Pal.faint,
                        letterSpacingSp = 0.6f,
                        align = TextAlign.Center,
                    )
                }
            },
            third = {
                Tx(detail.arr.date, TextToken.sans(11f, FontWeight.SemiBold), Pal.muted)
            },
        )
        // Bottom row: the UTC times, repeating the plane glyph in the middle.
        line(
            first = { Tx(detail.dep.utc, TextToken.mono(13f), Pal.muted) },
            center = { Glyphs.PlaneRight(10.dp, Pal.faint) },
            third = { Tx(detail.arr.utc, TextToken.mono(13f), Pal.muted) },
        )
    }
}

/**
 * Draws a rule, an optional pill holding the duration, a second rule and a trailing arrow. When
 * duration is "—", the pill and second rule are skipped and the first rule fills the row up to the
 * arrow.
 */
@Composable
private fun DurationConnector(duration: String, actual: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Has weight 1, as does the rule after the pill, so the two rules split the width left
        // around the pill evenly.
        Box(Modifier.weight(1f).height(1.dp).background(Pal.faint))
        if (duration != "—") {
            Tx(
                duration,
                TextToken.mono(13f, FontWeight.SemiBold),
                if (actual) Pal.ink else Pal.ink2,
                Modifier
                    .padding(horizontal = 4.dp)
                    .background(Pal.segbg, CircleShape)
                    .border(1.dp, Pal.faint, CircleShape)
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                maxLines = 1,
            )
            Box(Modifier.weight(1f).height(1.dp).background(Pal.faint))
        }
        // The -3dp offset pulls the arrow back over the end of the rule, so its tip meets the
        // line.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = Pal.faint,
            modifier = Modifier.offset(x = (-3).dp).size(14.dp),
        )
    }
}

// ─── Time · Local/UTC ───────────────────────────────────────────────────────────

@Composable
private fun TimeBox(detail: FlightDetail) {
    // Uses horizontal padding only; each row and hairline sets its own vertical spacing.
    Column(Modifier.fillMaxWidth().sectionCard().padding(horizontal = 14.dp)) {
        detail.timeline.forEachIndexed { i, tl ->
            TimeRow(tl.label, tl.local, tl.utc, tl.localDate, tl.utcDate)
            // Hairlines go between timeline rows only, so none follows the last row.
            if (i < detail.timeline.size - 1) Hairline()
        }
        // The block-time row is added only when a duration is logged, and its label states whether
        // it is official or manual.
        detail.loggable?.let {
            Hairline()
            DurationRow(
                if (detail.official != null) "Block time · official" else "Block time · manual",
                it,
            )
        }
        // The scheduled duration is echoed only when a block time is logged or the
        // hero shows no times; otherwise the hero's timeline already shows it.
        if (detail.schedTime != "—" && (detail.loggable != null || !detail.heroHasTimes)) {
            Hairline()
            DurationRow("Scheduled", detail.schedTime, true)
        }
    }
}

// ─── Entry ──────────────────────────────────────────────────────────────────────

/**
 * Detail screen for the duty record at [key]. [onColleague] receives a tapped crew
 * member together with the record's entry key.
 */
@Composable
fun FlightDetailScreen(
    key: LogbookEntryKey,
    onBack: () -> Unit,
    onColleague: (CrewMemberRecord, LogbookEntryKey?) -> Unit,
) {
    // Adapts the callback to FlightDetailScreenContent's non-null key type. Keying remember on
    // onColleague rebuilds the wrapper only when the caller passes a different lambda.
    val content = remember(onColleague) { FlightDetailScreenContent { member, entryKey -> onColleague(member, entryKey) } }
    DetailScreen(onBack) {
        // The loader supplies the record, its crew and a third argument, and all three are
        // forwarded to the content.
        DutyRecordLoader(key) { entry, crew, retry -> content(entry, crew, retry) }
    }
}
