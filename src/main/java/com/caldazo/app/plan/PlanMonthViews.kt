/*
 * Draws the Plan tab's month in Compose as a calendar grid, a list of duties grouped by day, and a
 * monthly totals panel. The grid pads the month with leading blanks and splits it into weeks, and
 * each day cell reads its entry from the summary's day cells. The list groups duties with
 * planListDays and picks a target day. After layout it scrolls the shared page ScrollState so that
 * day's card lands at the viewport top. The totals panel shows either the metrics or an import
 * hint, and it shrinks any metric value too wide for its box.
 */
package com.caldazo.app.plan

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.core.MonthlyTotals
import com.caldazo.core.PlanDuty
import com.caldazo.core.PlanDutyKind
import com.caldazo.core.PlanMonthSummary
import com.caldazo.core.YearMonth
import com.caldazo.core.isLoggableQualifier
import com.caldazo.core.plainNonFlightCode
import com.caldazo.core.planListDays
import java.time.LocalDate
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/** The month grid: weekday header, leading blanks and day cells with up to two duty labels. */
@Composable
fun PlanCalendarGrid(
    month: YearMonth,
    summary: PlanMonthSummary,
    selectedDay: Int?,
    today: Int?,
    onSelect: (Int) -> Unit,
) {
    val blanks = planLeadingBlanks(month)
    // Leading nulls come before the day numbers. For example, 3 blanks and 31 days give 34
    // entries, which chunk into five weeks with a last week of 6 entries.
    val days = List(blanks) { null } + (1..month.dayCount).toList()
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Headers run Sunday to Saturday, so planLeadingBlanks decides which of these columns
            // day 1 falls under.
            for (h in listOf("S", "M", "T", "W", "T", "F", "S")) {
                Tx(h, TextToken.sans(11f, FontWeight.SemiBold), Pal.faint, Modifier.weight(1f), align = TextAlign.Center)
            }
        }
        days.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Because getOrNull returns null past the end of a short final week, every row
                // keeps seven equally weighted columns.
                repeat(7) { col ->
                    val d = week.getOrNull(col)
                    if (d == null) {
                        // The 56.dp height matches DayCell's minimum height, so blank slots line
                        // up with real days.
                        Box(Modifier.weight(1f).height(56.dp))
                    } else {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            DayCell(month, d, summary, selectedDay == d, today == d, onSelect)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one day as its number plus up to two duty labels and a "+n" overflow count. A day with no
 * cell entry has a faint number and no labels. Tapping the cell passes the day number to onSelect.
 */
@Composable
private fun DayCell(
    month: YearMonth,
    day: Int,
    summary: PlanMonthSummary,
    selected: Boolean,
    today: Boolean,
    onSelect: (Int) -> Unit,
) {
    val cell = summary.dayCells[day]
    val description = planDayAccessibility(month, day, today, cell)
    val background = when {
        selected -> Pal.segbg
        else -> Color.Transparent
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(Radius.sm))
            .background(background)
            .clickable { onSelect(day) }
            .padding(vertical = Space.xs)
            .semantics {
                contentDescription = description
                // The parameter shadows the semantics property, so the receiver must be named
                // explicitly here.
                this.selected = selected
            },
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Tx(day.toString(), FontScale.title, if (cell != null) Pal.ink else Pal.faint)

        val cellItems = cell?.items ?: emptyList()
        // Only the first two items get labels. With 5 items, two labels show and the line below
        // reads "+3".
        val shown = cellItems.take(2)

        shown.forEach { item ->
            val color = planDutyColor(item.kind, item.loggable)
            Tx(
                item.label,
                TextToken.sans(10f, FontWeight.Medium),
                color,
                Modifier.alpha(if (item.continuation) 0.45f else 1f),
                maxLines = 1,
                align = TextAlign.Center,
            )
        }
        if (cellItems.size > 2) {
            Tx("+${cellItems.size - 2}", TextToken.sans(9f, FontWeight.SemiBold), Pal.faint)
        }
    }
}

/** The Plan month's duty list view with target-day scrolling. */
@Composable
fun PlanListView(
    month: YearMonth,
    duties: List<PlanDuty>,
    monthLabel: String,
    target: Int?,
    page: ScrollState,
    viewportTop: () -> Float,
    onOpen: (PlanDuty) -> Unit,
) {
    val groups = planListDays(duties)
    // The target snaps to the first listed day on or after it, or else to the last listed day.
    // With groups on 3, 10 and 20, target 12 gives 20, target 25 gives 20, and target 2 gives 3.
    // No groups gives null.
    val targetDay = target?.let {
        groups.firstOrNull { g -> g.day >= it }?.day ?: groups.lastOrNull()?.day
    }
    // Holds the target card's coordinates, which its onGloballyPositioned callback writes during
    // layout.
    val targetRow = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Runs again whenever the target day or the month changes.
    LaunchedEffect(targetDay, month) {
        if (targetDay == null) return@LaunchedEffect
        // Waiting two frames lets the target card be laid out and its coordinates recorded before
        // the scroll offset is measured.
        repeat(2) { withFrameNanos { } }
        // The new offset is the current scroll plus the card's root y minus the viewport top. For
        // example, value 200, card y 650 and top 100 scroll to 750. Detached coordinates are
        // skipped.
        targetRow.value?.takeIf { it.isAttached }?.let { rowState ->
            page.scrollTo((page.value + (rowState.positionInRoot().y - viewportTop()).roundToInt()))
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        if (groups.isEmpty()) {
            Tx("No duties for $monthLabel.", FontScale.body, Pal.muted,
                Modifier.fillMaxWidth().card())
            return@Column
        }
        groups.forEach { group ->
            val isTarget = targetDay != null && group.day == targetDay
            // Only the target card reports its position, so targetRow always refers to that card.
            val anchor = if (isTarget) Modifier.onGloballyPositioned { targetRow.value = it } else Modifier
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth().then(anchor).card(13.dp, Radius.md)) {
                Tx(dayHeader(month, group.day), FontScale.label, Pal.faint, Modifier.padding(bottom = Space.s), letterSpacingSp = 1.2f)
                group.duties.forEachIndexed { index, duty ->
                    if (index > 0) Hairline(Modifier.padding(vertical = 6.dp))
                    ListRow(duty, onOpen)
                }
            }
        }
    }
}

/**
 * Draws one duty as a colored bar, a code line and a detail line, with local departure and arrival
 * times pushed to the right end. Tapping the row passes the duty to onOpen.
 */
@Composable
private fun ListRow(duty: PlanDuty, onOpen: (PlanDuty) -> Unit) {
    // Only flights can be loggable. A flight whose qualifier fails isLoggableQualifier is tagged
    // "POS" below.
    val loggable = duty.kind == PlanDutyKind.flight && isLoggableQualifier(duty.myQualifier)
    Row(Modifier.fillMaxWidth().clickable { onOpen(duty) }.padding(vertical = 6.dp), Arrangement.spacedBy(Space.s), Alignment.CenterVertically) {
        Box(Modifier.width(4.dp).height(32.dp).clip(RoundedCornerShape(2.dp)).background(planDutyColor(duty.kind, loggable)))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            if (duty.kind == PlanDutyKind.flight) {
                Tx(duty.displayFlightNo, TextToken.mono(15f, FontWeight.SemiBold), Pal.ink)
                Tx(duty.routeText, FontScale.dataS, Pal.ink2)
            } else {
                // The code falls back from nonFlightCode to the code derived from flightNo, and
                // from there to dutyType when that result is empty.
                Tx(duty.nonFlightCode ?: plainNonFlightCode(duty.flightNo).ifEmpty { duty.dutyType },
                    TextToken.mono(15f, FontWeight.SemiBold), Pal.ink)
                Tx(duty.kindWords, FontScale.label, Pal.faint)
            }
        }
        if (duty.kind == PlanDutyKind.flight && !loggable) {
            Tx("POS", FontScale.label, Pal.muted, letterSpacingSp = 1.2f)
        }
        // This weighted empty box takes the spare width, which right-aligns the time range.
        Box(Modifier.weight(1f))
        Tx("${hmUI(duty.depLocal)}\u2013${hmUI(duty.arrLocal)}", FontScale.dataS, Pal.muted)
    }
}

/**
 * Builds the list group header with the pattern "EEE d", upper-cased with Locale.ROOT.
 */
private fun dayHeader(month: YearMonth, day: Int): String {
    // An impossible date, such as day 31 in a 30-day month, makes LocalDate.of throw, and
    // runCatching turns that into null. The header then falls back to the plain day number.
    val date = runCatching { LocalDate.of(month.year, month.month, day) }.getOrNull()
    return date?.let { dayFormatter("EEE d").format(it).uppercase(Locale.ROOT) } ?: day.toString()
}

/** Monthly totals for the Plan month, or a hint to import them when missing. */
@Composable
fun PlanMetricsView(totals: MonthlyTotals?) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        // The heading names EVA only when totals exist.
        Tx(if (totals != null) "EVA MONTHLY SUMMARY" else "MONTHLY SUMMARY", FontScale.label, Pal.faint, letterSpacingSp = 1f)
        if (totals == null) {
            Tx("No EVA totals for this month yet — import the schedule to fill them in.",
                TextToken.sans(12f), Pal.muted,
                Modifier.fillMaxWidth().background(Pal.card, RoundedCornerShape(12.dp))
                    .padding(horizontal = 9.dp, vertical = 10.dp))
            return@Column
        }

        Column(verticalArrangement = Arrangement.spacedBy(Space.s), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
                Metric(totals.flightHours.dash(), "Flight Hr", Pal.ink, Modifier.weight(1f))
                // perDiemHours may be null, so it becomes empty and then shows as a dash like the
                // other blank hour fields.
                Metric(totals.perDiemHours.orEmpty().dash(), "Per Diem Hr", Pal.ink, Modifier.weight(1f))
                Metric(totals.blockHours.dash(), "Block Hr", Pal.ink, Modifier.weight(1f))
                Metric(totals.workingHours.dash(), "Work Hr", Pal.ink, Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
                Metric(totals.standby.toString(), "Standby", Pal.blue, Modifier.weight(1f))
                Metric(totals.dayOff.toString(), "Day Off", Pal.muted, Modifier.weight(1f))
                // A missing annual leave count shows a dash instead of "null".
                Metric(totals.annualLeave?.toString() ?: "—", "Annual Leave", Pal.muted, Modifier.weight(1f))
            }

            val lhPerDiem = totals.lhPerDiemHours
            val standardPerDiem = totals.standardPerDiemHours
            // The split per-diem line appears only when both the EUR·AMS·AUS figure and the other
            // figure are present.
            if (lhPerDiem != null && standardPerDiem != null) {
                Row(
                    Modifier.padding(top = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Tx("PER DIEM", TextToken.sans(9f), Pal.faint, letterSpacingSp = 0.8f)
                    Tx("EUR·AMS·AUS", TextToken.sans(9f), Pal.faint)
                    Tx(lhPerDiem, TextToken.mono(12f), Pal.ink2)
                    Tx("·", TextToken.sans(9f), Pal.faint)
                    Tx("OTHER", TextToken.sans(9f), Pal.faint)
                    Tx(standardPerDiem, TextToken.mono(12f), Pal.ink2)
                }
            }
        }
    }
}

/**
 * Turns an empty value into an em dash so a metric box never looks blank.
 */
private fun String.dash(): String = ifEmpty { "—" }

/**
 * Draws one metric box, with its value above a small label.
 */
@Composable
private fun Metric(value: String, label: String, color: Color, modifier: Modifier) {
    // Keying on value resets the scale to full size whenever the displayed text changes.
    val fontScale = remember(value) { mutableFloatStateOf(1f) }
    Column(modifier.background(Pal.card, RoundedCornerShape(12.dp)).padding(horizontal = 9.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
        val originalStyle = TextToken.mono(18f, FontWeight.SemiBold).style
        // The fixed line height keeps the box height steady while the font shrinks.
        val adaptiveStyle = originalStyle.copy(fontSize = originalStyle.fontSize * fontScale.floatValue, lineHeight = 24.sp)
        Text(value, color = color, style = adaptiveStyle, softWrap = false, maxLines = 1,
            onTextLayout = { result ->
                if (result.didOverflowWidth && fontScale.floatValue > 0.6f) {
                    fontScale.floatValue = max(0.6f, fontScale.floatValue * 0.9f)
                }
            })
        Tx(label, TextToken.sans(9f), Pal.faint)
    }
}
