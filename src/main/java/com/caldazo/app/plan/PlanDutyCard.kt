/*
 * Draws the plan screen's bottom card in Compose, either as an empty-month prompt with an Import
 * button or as a card for one duty. Both variants share the same card modifier and a header row of
 * the same fixed height, so switching between them keeps the header in place. PlanDutyCard picks a
 * body by duty kind. Each body builds its own PlanCardModel to get its display text. Taps on next
 * duty, detail and layover are passed back through callbacks, and the caller decides what happens
 * next.
 */
package com.caldazo.app.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.FontScale
import com.caldazo.app.Glyphs
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.core.AirportTimezones
import com.caldazo.core.PlanCardDetail
import com.caldazo.core.PlanCardModel
import com.caldazo.core.PlanCardTime
import com.caldazo.core.PlanDuty
import com.caldazo.core.PlanDutyKind
import com.caldazo.core.PlanLayover
import com.caldazo.core.planAircraftLine
import com.caldazo.core.planLayover
import com.caldazo.core.planReportCountdown

import java.time.Instant

// The bottom duty card: a fixed-height header row over a top-anchored body
// that is at least CardBodyHeight tall.
//  - EMPTY month: "No schedule", optional import steps, Import button.
//  - A DUTY: flight, sim or span body, chosen by the duty's kind.

private val CardBodyHeight = 184.dp

/**
 * Shared by both cards, so their headers keep the same height and the bodies start at the same
 * offset.
 */
private val CardHeaderHeight = 40.dp

/**
 * Card shown for a month with no duties; showSteps chooses between the three numbered instructions
 * and a single caption line, and onImport is the only action.
 */
@Composable
fun PlanEmptyMonthCard(
    monthLabel: String,
    showSteps: Boolean,
    onImport: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().card(15.dp, Radius.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(CardHeaderHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tx("PLAN", TextToken.sans(10f, FontWeight.Bold), Pal.faint, letterSpacingSp = 1.3f)
        }
        // Unlike the duty card's minimum height, this body uses an exact height, so the weighted
        // spacer below has a bounded space to fill.
        Column(
            Modifier
                .fillMaxWidth()
                .height(CardBodyHeight),
            verticalArrangement = Arrangement.spacedBy(Space.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            Tx(
                "No schedule for $monthLabel.",
                FontScale.bodyStrong,
                Pal.ink,
                modifier = Modifier.padding(top = 10.dp),
            )
            if (showSteps) {
                Step(1, "Tap Import and sign in to evaeagle with your company ID.")
                Step(2, "Approve the sign-in in the IDExpert app.")
                Step(3, "EagleCrew reads your roster. It stays on this phone.")
            } else {
                Tx(
                    "Import it from evaeagle — you sign in with IDExpert.",
                    FontScale.caption,
                    Pal.muted,
                )
            }
            // Takes up whatever height the text leaves, which pins the Import button to the bottom
            // of the fixed-height body.
            Spacer(Modifier.weight(1f))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PillButton(Modifier, selected = true, onClick = onImport) {
                    Icon(Glyphs.arrowDownCircle, null, Modifier.size(18.dp), Color.White)
                    Tx("Import $monthLabel", FontScale.bodyStrong, Color.White)
                }
            }
        }
    }
}

/**
 * One numbered instruction: the number is in blue beside muted caption text, top-aligned so a
 * wrapped line stays level with its number.
 */
@Composable
private fun Step(n: Int, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.Top,
    ) {
        Tx(n.toString(), FontScale.dataS, Pal.blue)
        Tx(text, FontScale.caption, Pal.muted)
    }
}

/**
 * Card for one duty. The header shows headerTitle and, when available, a countdown to report; it
 * also shows an optional Next Duty link. The body is chosen by duty.kind. extras, base,
 * layoverPool and onLayover are only passed on to the flight body. onLayover defaults to null,
 * which leaves the layover row untappable.
 */
@Composable
fun PlanDutyCard(
    duty: PlanDuty,
    showDetailButton: Boolean,
    headerTitle: String,
    nextDutyLabel: String?,
    extras: PlanScreenModel.BriefingExtras?,
    base: String,
    layoverPool: List<PlanDuty>,
    onNextDuty: () -> Unit,
    onDetail: (PlanCardDetail) -> Unit,
    onLayover: ((PlanLayover) -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().card(15.dp, Radius.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: title with the report countdown on the left; a tappable
        // "Next Duty" block on the right.
        Row(
            Modifier
                .fillMaxWidth()
                .height(CardHeaderHeight),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets this column take all the width the Next Duty block leaves, pushing
            // that block to the right edge.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Tx(
                    headerTitle,
                    TextToken.sans(10f, FontWeight.Bold),
                    Pal.faint,
                    letterSpacingSp = 1.3f,
                )
                // The current time is read during composition, so the countdown only refreshes
                // when something else recomposes the card; a null result hides the line.
                val count = planReportCountdown(duty, Instant.now())
                if (count != null) {
                    Tx(count, TextToken.mono(12f, FontWeight.SemiBold), Pal.ink2)
                }
            }
            // The Next Duty block, and so its tap target, is left out entirely when there is no
            // label.
            if (nextDutyLabel != null) {
                // Clipping comes before clickable so the press ripple follows the rounded shape;
                // padding comes after so the padded area is also tappable.
                Column(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onNextDuty)
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Tx("Next Duty", TextToken.sans(13f, FontWeight.SemiBold), Pal.ink)
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            null,
                            Modifier.size(14.dp),
                            Pal.ink,
                        )
                    }
                    Tx(nextDutyLabel, TextToken.sans(11f), Pal.muted, maxLines = 1)
                }
            }
        }
        // Body: at least CardBodyHeight tall, top-anchored.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = CardBodyHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // The inner Box is measured by its content rather than the outer minimum height. This
            // lets the Detail button, aligned bottom-end, overlay the lower-right corner of the
            // body content.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Only flight and sim have dedicated bodies; every other kind falls through to
                // SpanBody.
                when (duty.kind) {
                    PlanDutyKind.flight -> FlightBody(
                        duty,
                        extras,
                        base,
                        layoverPool,
                        onLayover,
                    )
                    PlanDutyKind.sim -> SimBody(duty)
                    else -> SpanBody(duty)
                }
                if (showDetailButton) {
                    // A separate model is built with true as its second argument just to get the
                    // detail payload, which the click lambda captures for onDetail.
                    val m = PlanCardModel(duty, true).detail
                    PillButton(Modifier.align(Alignment.BottomEnd), onClick = { onDetail(m) }) {
                        Tx("Detail", FontScale.bodyStrong, Pal.ink)
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            null,
                            Modifier.size(14.dp),
                            Pal.ink,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Flight body, with a route headline and optional REPORT/DEPARTS/ARRIVES times. Below those come
 * aircraft and captain, then a fixed-height layover slot.
 */
@Composable
private fun FlightBody(
    duty: PlanDuty,
    extras: PlanScreenModel.BriefingExtras?,
    base: String,
    layoverPool: List<PlanDuty>,
    onLayover: ((PlanLayover) -> Unit)?,
) {
    val model = PlanCardModel(duty, false)
    // If the extras belong to a different duty key, e becomes null, and aircraft and captain use
    // their fallbacks as if no extras were given.
    val e = extras?.takeIf { it.key == duty.key }      // extras only apply to their own duty
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // route/hero row
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Tx(model.headline, TextToken.mono(25f, FontWeight.SemiBold), Pal.ink)
            // A null subheadline renders as empty text, so the row keeps its layout either way.
            Tx(
                model.routeSubheadline.orEmpty(),
                TextToken.mono(17f),
                Pal.ink2,
                maxLines = 1
            )
        }
        // Everything below the divider depends on model.flightTimes: when that is null, the whole
        // times row is skipped and the aircraft row moves up.
        Hairline(Modifier.padding(vertical = 8.dp))
        // REPORT | DEPARTS | ARRIVES
        model.flightTimes?.let { t ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.Top,
            ) {
                TimeColumn("REPORT", t.report, Modifier.weight(1f))
                TimeColumn("DEPARTS", t.departure, Modifier.weight(1f))
                TimeColumn("ARRIVES", t.arrival, Modifier.weight(1f))
            }
        }
        // AIRCRAFT | CAPTAIN — aircraft falls back to the tail number, then a dash.
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.Top,
        ) {
            // The extras' aircraft wins first, then the line built from the tail number alone. If
            // both are null, a dash is shown, so the column is never blank.
            val aircraft = e?.aircraft ?: planAircraftLine(null, duty.tailNo) ?: "—"
            DataColumn("AIRCRAFT", aircraft, mono = true, Modifier.weight(1f))
            // A captain marked isOwner is shown as "You" instead of their name; with no extras or
            // no captain the value is a dash.
            val captain = e?.captain?.let { if (it.isOwner) "You" else it.name } ?: "—"
            DataColumn("CAPTAIN", captain, mono = false, Modifier.weight(1f))
        }
        // LAYOVER row, or "Back at <base>" when the leg ends at base.
        Box(
            Modifier
                .fillMaxWidth()
                .height(34.dp)
                .padding(top = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The slot around this call has a fixed 34dp height, so the body keeps the same height
            // whether a layover, a back-at-base line, or nothing is shown.
            LayoverRow(
                duty,
                base,
                layoverPool,
                onLayover
            )
        }
    }
}

/**
 * Three lines per time: the label, then the local time with zone and day offset, then the UTC
 * time.
 */
@Composable
private fun TimeColumn(label: String, t: PlanCardTime, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Tx(label, TextToken.sans(9f), Pal.faint, letterSpacingSp = 0.6f)
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Tx(t.local, TextToken.mono(16f, FontWeight.SemiBold), Pal.ink)
            // Empty parts are dropped before joining. If dayOffset is empty, only the zone shows,
            // with no trailing space; if both are empty the text is empty.
            Tx(
                listOf(t.zone, t.dayOffset)
                    .filter { it.isNotEmpty() }
                    .joinToString(" "),
                TextToken.mono(10f),
                Pal.muted,
                maxLines = 1,
            )
        }
        Tx(t.utc, FontScale.dataS, Pal.muted)
    }
}

/**
 * Label over a single-line value; mono switches the value between the monospace and sans 13sp
 * styles.
 */
@Composable
private fun DataColumn(label: String, value: String, mono: Boolean, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Tx(label, TextToken.sans(9f), Pal.faint, letterSpacingSp = 0.6f)
        Tx(
            value,
            if (mono) TextToken.mono(13f) else TextToken.sans(13f),
            Pal.ink,
            maxLines = 1
        )
    }
}

/**
 * Layover after this leg, computed by planLayover from the layover pool and
 * tappable when [onLayover] is set. Without a layover, shows "Back at <dest>"
 * when the leg's destination is [base].
 */
@Composable
private fun LayoverRow(
    duty: PlanDuty,
    base: String,
    layoverPool: List<PlanDuty>,
    onLayover: ((PlanLayover) -> Unit)?,
) {
    // With no keys, the bundled timezone table is loaded once and kept for as long as this row
    // stays in the composition.
    val timezones = remember { AirportTimezones.bundled() }
    // Recomputed only when duty.key, the pool or the base changes. Two duty objects with the same
    // key reuse the cached layover.
    val layover = remember(duty.key, layoverPool, base) {
        planLayover(duty, layoverPool, base, timezones)
    }
    val dest = duty.destIATA
    if (layover != null) {
        // Clipping comes before clickable so the ripple is rounded. When onLayover is null the row
        // has no click handler and no chevron.
        val tapMod = if (onLayover != null) {
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { onLayover(layover) }
        } else Modifier
        Row(
            tapMod.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tx(layover.label, TextToken.sans(12f), Pal.muted, maxLines = 1)
            Tx(layover.station, TextToken.mono(13f, FontWeight.SemiBold), Pal.ink, maxLines = 1)
            Tx(layover.durationText, TextToken.mono(13f), Pal.ink, maxLines = 1)
            if (onLayover != null) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    Modifier.size(14.dp),
                    Pal.ink,
                )
            }
        }
    } else if (dest != null && dest.uppercase() == base.uppercase()) {
        // Reached only when no layover was found. Both codes are uppercased before comparing, so a
        // destination "abc" matches a base "ABC".
        Tx("Back at $dest", TextToken.sans(12f), Pal.muted)
    }
}

/**
 * Body for kinds other than flight and sim: a headline over the first two model body rows, side by
 * side.
 */
@Composable
private fun SpanBody(duty: PlanDuty) {
    val m = PlanCardModel(duty, false)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Tx(
            m.headline,
            TextToken.mono(25f, FontWeight.SemiBold),
            Pal.ink,
            modifier = Modifier.padding(top = 10.dp),
        )
        Hairline(Modifier.padding(vertical = 11.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // bodyRows is indexed directly, so the model must supply at least two rows for this
            // kind.
            Labeled(
                m.bodyRows[0].label,
                m.bodyRows[0].value,
                m.bodyRows[0].annotation,
            )
            Labeled(
                m.bodyRows[1].label,
                m.bodyRows[1].value,
                m.bodyRows[1].annotation,
            )
        }
    }
}

/**
 * Sim body, which has the same layout as SpanBody but adds a third labeled value.
 */
@Composable
private fun SimBody(duty: PlanDuty) {
    val m = PlanCardModel(duty, false)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Tx(
            m.headline,
            TextToken.mono(25f, FontWeight.SemiBold),
            Pal.ink,
            modifier = Modifier.padding(top = 10.dp),
        )
        Hairline(Modifier.padding(vertical = 11.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Labeled(
                m.bodyRows[0].label,
                m.bodyRows[0].value,
                m.bodyRows[0].annotation,
            )
            Labeled(
                m.bodyRows[1].label,
                m.bodyRows[1].value,
                m.bodyRows[1].annotation,
            )
            // The third row is always shown without its annotation, even if the model has one, and
            // needs bodyRows to hold at least three entries.
            Labeled(m.bodyRows[2].label, m.bodyRows[2].value, null)
        }
    }
}

/**
 * Label over a value, with the optional annotation bottom-aligned next to the value in a smaller
 * muted style; a null annotation adds nothing.
 */
@Composable
private fun Labeled(label: String, value: String, ann: String?) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Tx(label, TextToken.sans(9f), Pal.faint)
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Tx(value, TextToken.mono(14f), Pal.ink)
            if (ann != null) {
                Tx(ann, FontScale.dataS, Pal.muted)
            }
        }
    }
}
