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
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.LogbookEntryKey

// ═══════════ Duty detail ═══════════
// Hero, local/UTC times, identity, crew, bus, change log and provenance of one flight.

@Composable
fun FlightDetailBody(detail: FlightDetail, onColleague: (CrewMemberRecord) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Hero(detail)
        DetailSection("Time · Local / UTC")
        TimeBox(detail)
        DetailSection("Identity")
        Box(sectionCard(Modifier.fillMaxWidth()).padding(14.dp)) {
            // DUTY is always FLIGHT on this screen. Type and tail come from the record as given.
            FlowGrid(
                listOf(
                    "DUTY" to "FLIGHT",
                    "TYPE" to detail.type,
                    "TAIL" to detail.tail,
                ),
            )
        }
        // With no crew the whole section, heading included, is left out.
        if (detail.crew.isNotEmpty()) {
            DetailSection("Crew")
            CrewSection(detail.crew, onColleague)
        }
        FlightBusSection(detail.busFlight)
        DutyLogSection(detail.entryKey)
        // Provenance is shown for every record, not only official ones. Green seal =
        // verified official record; muted outline seal = any other record.
        val verified = detail.official != null
        val seal = if (verified) Glyphs.seal else Glyphs.sealOutline
        val sealColor = if (verified) Pal.green else Pal.muted
        val provenanceTitle = if (verified) "Record verified" else "Record details"
        ProvenanceCard(systemImage = seal, systemColor = sealColor, title = provenanceTitle) {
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
    // A logged block time marks the hero duration as actual, which draws it in the stronger ink.
    val actual = detail.loggable != null
    Column(
        sectionCard(Modifier.fillMaxWidth().padding(top = Space.xs), Radius.hero).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Tx(
                detail.flt,
                TextToken.mono(28f, FontWeight.SemiBold),
                Pal.ink,
                modifier = Modifier.weight(1f),
            )
            // Precedence is official, then manual, then scheduled. A record with both official and
            // manual data shows only OFFICIAL.
            if (detail.official != null) Chip("OFFICIAL ✓", Pal.green, Pal.greenBG)
            else if (detail.manual != null) Chip("MANUAL", Pal.amber, Pal.amberBG)
            else Chip("SCHEDULED", Pal.muted, Pal.segbg)
        }
        Tx(detail.icaoRoute, TextToken.mono(12f), Pal.muted)
        // When the hero has no times, TimeBox repeats the scheduled duration below.
        if (detail.heroHasTimes) {
            TimeInstrument(detail, actual)
        } else {
            // No times to show in the hero: show the route as the subject instead.
            Tx(detail.route, TextToken.mono(19f), Pal.ink2)
        }
        detail.divertedNote?.let { Tx(it, FontScale.caption, Pal.muted) }
        // Shown in addition to the time display, never in place of it.
        if (detail.icsDiscrepancy) {
            Tx("⚠ Differs from EVA calendar", FontScale.caption, Pal.amber)
        }
    }
}

/**
 * Four rows share one column layout: codes, local times joined by the duration connector, local
 * dates with the duration caption, and UTC times.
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
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // In the centered row the side boxes take their natural width and the middle takes all
            // remaining space, so the large local times hug the edges and the connector stretches
            // between them. Other rows split 1 : 1.1 : 1.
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
        line(
            first = {
                Tx(detail.dep.code, TextToken.mono(15f, FontWeight.SemiBold), Pal.ink)
            },
            center = { Glyphs.PlaneRight(10.dp, Pal.faint) },
            third = {
                Tx(detail.arr.code, TextToken.mono(15f, FontWeight.SemiBold), Pal.ink)
            },
        )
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
                Tx(detail.dep.date, TextToken.sf(11f, FontWeight.SemiBold), Pal.muted)
            },
            center = {
                if (dur != "—") {
                    Tx(
                        detail.durationCaption,
                        TextToken.sf(9f, FontWeight.Bold),
                        Pal.faint,
                        letterSpacing = 0.6f,
                        textAlign = TextAlign.Center,
                    )
                }
            },
            third = {
                Tx(detail.arr.date, TextToken.sf(11f, FontWeight.SemiBold), Pal.muted)
            },
        )
        line(
            first = { Tx(detail.dep.utc, TextToken.mono(13f), Pal.muted) },
            center = { Glyphs.PlaneRight(10.dp, Pal.faint) },
            third = { Tx(detail.arr.utc, TextToken.mono(13f), Pal.muted) },
        )
    }
}

@Composable
private fun DurationConnector(duration: String, actual: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The leading rule always draws; when the duration is "—" it is the only rule and runs
        // straight into the arrow, with no pill and no second rule.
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
                lineLimit = 1,
            )
            Box(Modifier.weight(1f).height(1.dp).background(Pal.faint))
        }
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
    Column(sectionCard(Modifier.fillMaxWidth()).padding(horizontal = 14.dp)) {
        detail.timeline.forEachIndexed { i, tl ->
            TimeRow(tl.label, tl.local, tl.utc, tl.localDate, tl.utcDate)
            // Hairlines go between timeline rows only, never after the last one.
            if (i < detail.timeline.size - 1) Hairline()
        }
        detail.loggable?.let {
            Hairline()
            // The label says manual whenever there is no official record, whether or not manual
            // data is present.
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
    DetailScreen(onBack) {
        DutyRecordLoader(key) { payload, back ->
            val dd = payload.detail
            // An empty route falls back to the ident, so the title is never blank while an ident
            // exists.
            DetailScaffold(dd.route.ifEmpty { dd.ident }, dd.date, dd.origin, back) {
                // Adapts the body's one-argument callback by attaching this record's entry key,
                // which may be null.
                FlightDetailBody(dd, onColleague = { member -> onColleague(member, dd.entryKey) })
            }
        }
    }
}
