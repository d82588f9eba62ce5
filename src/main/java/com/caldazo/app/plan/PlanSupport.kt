package com.caldazo.app.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldazo.app.cardOutline
import com.caldazo.app.DutyColorStore
import com.caldazo.app.DutySlot
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.core.ChangeLogPresentation
import com.caldazo.core.MonthNames
import com.caldazo.core.PlanDayCell
import com.caldazo.core.PlanDutyKind
import com.caldazo.core.YearMonth
import com.caldazo.core.systemZone
import com.caldazo.core.hhmm
import com.caldazo.core.hm

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Plan tab shared helpers, used by the calendar, detail sheet, settings and
// grab views: dates, formatting, duty colours, typography (`Tx`) and the
// card / hairline / pill button.

// ───────────────────────── Dates ─────────────────────────

internal fun todayLocalYMD(): String = LocalDate.now(systemZone()).toString()
internal fun currentYearMonth(): String = YearMonth.current().string

/** The "today" day-number if this is the current month, else null. */
internal fun planTodayDay(month: YearMonth): Int? =
    if (YearMonth.current() == month) LocalDate.now(systemZone()).dayOfMonth else null

/**
 * Null for anything that isn't a plain yyyy-MM-dd date, including full timestamps with a time
 * part.
 */
internal fun planDate(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

/** Calendar-grid leading blanks with Sunday-first weeks; 0 if the month is invalid. */
internal fun planLeadingBlanks(month: YearMonth): Int =
    runCatching { LocalDate.of(month.year, month.month, 1).dayOfWeek.value % 7 }.getOrDefault(0)

/**
 * Locale.ENGLISH keeps month and weekday names in English whatever the device language is.
 */
internal fun dayFormatter(pattern: String): DateTimeFormatter = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)

// ───────────────────────── Day cell status ─────────────────────────

/**
 * One accessibility phrase for a calendar day — date plus meaning, not glyphs or
 * colour: e.g. "Today, May 18, 2026, 2 flights, simulator".
 */
internal fun planDayAccessibility(month: YearMonth, day: Int, isToday: Boolean, cell: PlanDayCell?): String {
    // An unknown month number leaves the name blank rather than failing the phrase.
    val date = (if (isToday) "Today, " else "") +
        "${MonthNames.name(month.month) ?: ""} $day, ${month.year}"
    // A missing cell and an empty cell read the same way.
    if (cell == null || cell.items.isEmpty()) return "$date, no duty"

    // distinct keeps the order of first appearance, so the phrase lists kinds in the cell's item
    // order, each with its count.
    val kinds = cell.items.map { it.kind }.distinct()
    val parts = kinds.map { kind ->
        val count = cell.items.count { it.kind == kind }
        val name = when (kind) {
            PlanDutyKind.flight -> "flight"
            PlanDutyKind.sim -> "simulator"
            PlanDutyKind.ground -> "ground duty"
            PlanDutyKind.standby -> "standby"
            PlanDutyKind.leave -> "leave"
            PlanDutyKind.dayoff -> "day off"
            PlanDutyKind.unknown -> "needs review"
        }
        if (count > 1) "$count ${name}s" else name
    }
    return "$date, ${parts.joinToString(", ")}"
}

// ───────────────────────── Formatting (shared) ─────────────────────────

/** Duration from minutes, formatted by `hhmm`. */
internal fun durationString(minutes: Int): String = hhmm(minutes)

/** Time of an ISO timestamp, or an em dash when there is none. */
internal fun hmUI(iso: String?): String = hm(iso, "\u2014")

/** Like [hmUI], with a trailing "Z" when a time is shown. */
internal fun hmZUI(iso: String?): String {
    val time = hmUI(iso)
    // This compares against the same em dash passed to hm in hmUI, so both must change together or
    // the "Z" is added to the placeholder.
    return if (time != "\u2014") time + "Z" else time
}

/** "Mon D" from the date part of an ISO timestamp, or "" when it can't be read. */
internal fun monthDayUI(iso: String?): String {
    // Only the date before any "T" is read, so "2026-05-18T07:30:00Z" yields year, month 5 and day
    // 18; the numbers are parsed as integers, so a day of "08" is shown as 8.
    val parts = iso?.split("T")?.firstOrNull { it.isNotEmpty() }?.split("-")?.filter { it.isNotEmpty() }
    if (parts == null || parts.size != 3) return ""
    val monthNumber = parts[1].toIntOrNull() ?: return ""
    val abbrev = MonthNames.abbrev(monthNumber) ?: return ""
    val dayNumber = parts[2].toIntOrNull() ?: return ""
    return "$abbrev $dayNumber"
}

/**
 * whenNull is used only for null, so an empty string still goes to stamp.
 */
internal fun grabTimestampLabel(iso: String?, whenNull: String): String =
    if (iso != null) ChangeLogPresentation.stamp(iso, systemZone()) else whenNull

// ───────────────────────── Duty colors (centralized) ─────────────────────────

/** Duty colour from the user's settings; duties needing review are always red. */
@Composable
internal fun planDutyColor(kind: PlanDutyKind, alternate: Boolean): Color =
    if (kind == PlanDutyKind.unknown) {
        Pal.red
    } else {
        // Reading LocalSettings here lets the colour follow settings changes on recomposition.
        DutyColorStore.color(DutySlot.of(kind, alternate), LocalSettings.current)
    }

// ───────────────────────── Typography ─────────────────────────

/**
 * `Tx` — Text styled by a token, with colour, an optional line limit (ellipsis
 * when limited), letter spacing, italics and alignment.
 */
@Composable
internal fun Tx(
    text: String,
    token: TextToken,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    letterSpacingSp: Float = 0f,
    italic: Boolean = false,
    align: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
        maxLines = maxLines,
        textAlign = align,
        style = token.style.copy(
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
            letterSpacing = letterSpacingSp.sp,
        ),
    )
}

// ───────────────────────── Card / Hairline ─────────────────────────

@Composable
internal fun Modifier.card(padding: Dp = 13.dp, radius: Dp = Radius.md): Modifier =
    this.cardOutline(radius = radius).padding(padding)

@Composable
internal fun Hairline(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, 1.dp, Pal.hairline)
}

// ───────────────────────── Settings-style controls ─────────────────────────

/** Pill-shaped button: blue fill when selected, segbg otherwise; half alpha when disabled. */
@Composable
internal fun PillButton(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val bg = if (selected) Pal.blueSolid else Pal.segbg
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(if (enabled) bg else bg.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.xs, Alignment.CenterHorizontally),
    ) { content() }
}
