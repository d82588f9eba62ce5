/*
 * Builds the layover rest-plan screen in Compose. RestPlanScreen reads the settings, derives a
 * RestPlan from habitual sleep and the layover context, and wraps it with station and base in a
 * RestCardModel. It then hands both to the stateless RestPlanContent, which lays out the header,
 * sleep window, timeline, light and caffeine sections inside a SubScreen. The timeline draws a
 * capsule bar on a Canvas from the card bar's 0…1 fraction ranges, adds a caffeine tick, and
 * places text tick labels below it in dp. Times shown are converted with the station's UTC offset
 * in minutes.
 */
package com.caldazo.app.rest

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.FontScale
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.app.SectionLabel
import com.caldazo.app.admin.SubScreen
import com.caldazo.core.CircadianEngine
import com.caldazo.core.LayoverContext
import com.caldazo.core.RestCardBar
import com.caldazo.core.RestCardModel
import com.caldazo.core.RestPlan
import com.caldazo.core.RestWindow
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

/**
 * Plain text that the invite action places on the clipboard.
 */
private const val INVITE_LINK = "https://crew-invite.example"

/**
 * Layover rest-plan screen: sleep window, timeline bar, light and caffeine advice,
 * with actions to copy the invite link and share the rest card.
 */
@Composable
fun RestPlanScreen(station: String, context: LayoverContext, onBack: () -> Unit) {
    val settings = LocalSettings.current
    val sleep = habitualSleep(settings)
    // Keyed on sleep and context, so the engine reruns only when one of them changes by equality.
    val plan = remember(sleep, context) {
        CircadianEngine.plan(sleep, context)
    }
    // Also keyed on plan, so a newly computed plan always yields a new card model.
    val card = remember(settings.base, station, context, plan) {
        RestCardModel(settings.base, station, context, plan)
    }
    RestPlanContent(station, context, plan, card, onBack)
}

/** Stateless body of [RestPlanScreen]. */
@Composable
internal fun RestPlanContent(
    station: String,
    context: LayoverContext,
    plan: RestPlan,
    card: RestCardModel,
    onBack: () -> Unit,
) {
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, not saved state, and nothing in this screen sets it back to false, so the
    // button reads "Copied" until the composable leaves composition.
    var copied by remember { mutableStateOf(false) }
    // Minutes east of UTC at the station, passed to each card so that UTC window times render as
    // station-local clock times.
    val off = context.stationUTCOffsetMinutes

    SubScreen(
        title = "Rest Plan",
        onBack = onBack,
        actions = {
            TextButton(
                onClick = {
                    val clipboard = appContext.getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText("EagleCrew invite", INVITE_LINK))
                    copied = true
                },
                modifier = Modifier.testTag("copyInviteLink"),
            ) { Text(if (copied) "Copied" else "Invite") }
            TextButton(
                onClick = { scope.launch { shareRestCard(appContext, station, context, card) } },
                modifier = Modifier.testTag("shareRestCard"),
            ) { Text("⇪") }
        },
    ) {
        // Header — station and time zones crossed
        Row(
            modifier = Modifier.padding(top = Space.xs, bottom = Space.s),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(station, color = Pal.ink, style = FontScale.dataHero.style)
            val lagH = context.timeZonesCrossed
            // Sign is picked by hand because only the magnitude is printed: −3 gives "· −3h", 4
            // gives "· +4h", and 0 gives "· ±0h".
            Text(
                "· ${if (lagH > 0) "+" else if (lagH < 0) "−" else "±"}${abs(lagH)}h",
                color = Pal.muted,
                style = FontScale.dataM.style,
            )
        }

        Section("Sleep Window · $station local")
        // A null sleep window falls back to an amber outlined message, using the plan's own reason
        // when it has one and the fixed sentence otherwise.
        plan.sleepWindow?.let { PlanCard { SleepWindowCard(it, off) } }
            ?: Text(
                plan.noOverlapReason
                    ?: "No usable overlap between your body-clock sleep window and this layover's rest period.",
                modifier = Modifier
                    .fillMaxWidth()
                    .cardOutline(radius = Radius.lg)
                    .padding(14.dp),
                color = Pal.amber,
                style = FontScale.body.style,
            )

        // The timeline draws from the card's bar rather than from the plan, so it always matches
        // what the shared card shows.
        Timeline(card.bar)

        Section("Light")
        PlanCard { LightCard(plan, off) }

        Section("Caffeine")
        PlanCard { CaffeineCard(plan, off) }

        Spacer(Modifier.height(Space.xl))
    }
}

@Composable
private fun Section(title: String) {
    SectionLabel(title, modifier = Modifier.padding(top = Space.l, bottom = Space.s))
}

// MARK: - Shared pieces

@Composable
private fun PlanCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardOutline(radius = Radius.lg)
            .padding(horizontal = 14.dp),
    ) { content() }
}

/** One rest window as a row: an optional label and its station-local times. */
@Composable
internal fun WindowRow(window: RestWindow, offsetMinutes: Int, sub: String?) {
    // The label takes all remaining width through weight, which pushes the time range to the right
    // edge.
    Row(modifier = Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(sub.orEmpty(), color = Pal.ink, style = FontScale.body.style, modifier = Modifier.weight(1f))
        Text(
            "${stationTime(window.startUTC, offsetMinutes)}–${stationTime(window.endUTC, offsetMinutes)}",
            color = Pal.ink,
            style = TextToken.mono(16f, FontWeight.SemiBold).style,
        )
    }
}

@Composable
private fun Timeline(bar: RestCardBar) {
    // Hoisted outside the Canvas draw lambdas (draw scope isn't composable).
    val segactive = Pal.segactive
    val hairline = Pal.hairline
    val segbg = Pal.segbg
    val hatchColor = Pal.muted.copy(alpha = 0.55f)
    val ink = Pal.ink

    BoxWithConstraints(
        Modifier
            .padding(top = Space.s)
            .fillMaxWidth()
            .height(72.dp)
            .cardOutline(radius = Radius.lg)
            .clipToBounds(),
    ) {
        // Mirrors the Canvas's 14dp side padding on both sides, so that 360dp of width leaves
        // 332dp of inner width for placing labels.
        val innerWidth = maxWidth - 28.dp // same horizontal padding applied to the canvas itself
        Canvas(
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .fillMaxWidth()
                .height(72.dp),
        ) {
            // The bar spans 8dp to 40dp of the 72dp box; the labels below start at 48dp.
            val barTop = 8.dp.toPx()
            val barH = 32.dp.toPx()

            // Offset and size of the part of the bar covered by a 0…1 fraction range.
            fun band(
                barTop: Float,
                barH: Float,
                range: ClosedFloatingPointRange<Double>,
            ): Pair<Offset, Size> {
                val start = range.start
                // Fractions scale by the padded canvas width, and a reversed range clamps to zero
                // width. On a 300px canvas, 0.25…0.5 gives x 75px and width 75px.
                val width = max(0.0, (range.endInclusive - start) * size.width).toFloat()
                return Offset((start * size.width).toFloat(), barTop) to Size(width, barH)
            }

            val capsule = Path().apply {
                addRoundRect(RoundRect(0f, barTop, size.width, barTop + barH, CornerRadius(8.dp.toPx())))
            }
            // Everything drawn inside is clipped to the rounded capsule, so bands that reach
            // either end take the bar's 8dp corners. The draw order is background, then seek band,
            // then hatched avoid band, then sleep band, so the sleep band covers any overlap.
            clipPath(capsule) {
                drawRoundRect(segbg, Offset(0f, barTop), Size(size.width, barH), CornerRadius(8.dp.toPx()))
                // Seek-rest band, filled and outlined; drawn before the avoid and sleep bands.
                band(barTop, barH, bar.seekRange).let { (o, s) ->
                    drawRoundRect(segactive, o, s, CornerRadius(5.dp.toPx()))
                    drawRoundRect(hairline, o, s, CornerRadius(5.dp.toPx()), style = Stroke(1.dp.toPx()))
                }
                band(barTop, barH, bar.avoidRange).let { (o, s) ->
                    hatch(o, s, hatchColor)
                }
                // The sleep band is skipped when the bar has no sleep range.
                bar.sleepRange?.let { range ->
                    val (o, s) = band(barTop, barH, range)
                    drawRoundRect(ink, o, s, CornerRadius(5.dp.toPx()))
                }
            }
            // Caffeine marker: a 2dp tick at the caffeine fraction, drawn outside the bar's clip.
            drawRect(ink, Offset((bar.caffeineFraction * size.width).toFloat() - 1.dp.toPx(), 0f), Size(2.dp.toPx(), 40.dp.toPx()))
        }
        // Tick labels under the bar, kept inside the card's inner width.
        for (tick in bar.ticks) {
            // The label's left edge sits 14dp before the tick, clamped to 0…innerWidth−34dp. With
            // 332dp of width, fraction 0.5 gives 152dp, 0 gives 0dp, and 1.0 gives 298dp. The 14dp
            // offset below then restores the canvas padding.
            val x = minOf(maxOf(innerWidth * tick.fraction.toFloat() - 14.dp, 0.dp), innerWidth - 34.dp)
            Text(
                tick.label,
                color = Pal.faint,
                style = TextToken.mono(9f).style,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .offset(x = 14.dp + x, y = 48.dp),
            )
        }
    }
}

// Diagonal hatch lines, clipped to the given band.
private fun DrawScope.hatch(at: Offset, size: Size, color: Color) {
    // Clipping to the band's rectangle trims hatch lines that run past the band edges.
    clipRect(at.x, at.y, at.x + size.width, at.y + size.height) {
        // The band size is converted to dp for hatchSegments. Each returned segment's four values
        // are used as start x, start y, end x and end y in dp, then scaled back to pixels with
        // density and shifted to the band origin.
        for (seg in hatchSegments(size.width / density, size.height / density)) {
            // The stroke is 1.5dp, scaled by density like the coordinates.
            drawLine(
                color,
                Offset(at.x + seg[0] * density, at.y + seg[1] * density),
                Offset(at.x + seg[2] * density, at.y + seg[3] * density),
                strokeWidth = density * 1.5f,
            )
        }
    }
}
