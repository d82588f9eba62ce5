/*
 * Renders the import controls for a plan screen. A row of four pill chips picks the viewed month
 * alone, two or three months starting there, or a custom range chosen in a bottom sheet. Preset
 * chips report at once through onImport with the viewed month and a count. The Custom chip only
 * opens the sheet, whose Import button reports the sheet's start month with a count from
 * importRangeMonthCount. Selection and sheet state live in saveable state in PlanImportControls
 * and flow down to the sheet, pickers and steppers as values plus change callbacks.
 */
package com.caldazo.app.import_

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.SectionLabel
import com.caldazo.app.cardOutline
import com.caldazo.core.MonthNames
import com.caldazo.core.YearMonth
import com.caldazo.core.importRangeMonthCount

/**
 * Each preset tap calls onImport again, even when that chip is already selected, so repeated taps
 * become repeated import requests.
 */
@Composable
fun PlanImportControls(
    planMonth: String,
    onImport: (startMonth: String, count: Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts at 1, so the single-month chip shows as selected before any tap, although no import
    // runs for that default.
    var mode by rememberSaveable { mutableStateOf(1) }
    // Kept apart from customSheet: cancelling or dismissing the sheet hides it but leaves the
    // Custom chip highlighted.
    var customMode by rememberSaveable { mutableStateOf(false) }
    var customSheet by rememberSaveable { mutableStateOf(false) }
    // These current-month seeds are replaced before the sheet first opens, because the Custom chip
    // copies planMonth into both ends whenever custom mode is off.
    var startState by rememberSaveable { mutableStateOf(YearMonth.current().string) }
    var endState by rememberSaveable { mutableStateOf(YearMonth.current().string) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Space.xs),
        horizontalAlignment = Alignment.Start
    ) {
        // Months travel as YearMonth strings and are parsed again at each use, falling back to a
        // fixed month when parsing fails.
        SectionLabel("Import from evaeagle")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top
        ) {
            RangeChip(
                chipMonth(planMonth, 0),
                selected = !customMode && mode == 1,
                modifier = Modifier.weight(1f)
            ) {
                // Clearing customMode means the next Custom tap seeds the range from planMonth
                // again, dropping the earlier custom choice.
                customMode = false
                mode = 1
                onImport(planMonth, 1)
            }
            // The label joins the first and last month of the two-month span, each shortened by
            // chipMonth.
            RangeChip(
                "${chipMonth(planMonth, 0)}–${chipMonth(planMonth, 1)}",
                selected = !customMode && mode == 2,
                modifier = Modifier.weight(1f)
            ) {
                customMode = false
                mode = 2
                onImport(planMonth, 2)
            }
            RangeChip(
                "${chipMonth(planMonth, 0)}–${chipMonth(planMonth, 2)}",
                selected = !customMode && mode == 3,
                modifier = Modifier.weight(1f)
            ) {
                customMode = false
                mode = 3
                onImport(planMonth, 3)
            }
            RangeChip(
                "Custom",
                selected = customMode,
                modifier = Modifier.weight(1f)
            ) {
                // Entering custom mode starts the range at the viewed month
                if (!customMode) {
                    startState = planMonth
                    endState = planMonth
                }
                // Reopening the sheet while already in custom mode skips the reseed, so the last
                // chosen start and end come back.
                customMode = true
                customSheet = true
            }
        }
        Text(
            "Tap the months to import. Pull this page down to refresh the month you are viewing.",
            modifier = Modifier.padding(start = 2.dp),
            color = Pal.muted,
            style = FontScale.caption.style
        )
    }

    // The sheet is composed only while customSheet is true, so closing it removes it entirely.
    if (customSheet) {
        // Import closes the sheet first and reads startState and endState at tap time, so the
        // latest stepper values are sent.
        PlanCustomRangeSheet(
            start = startState,
            end = endState,
            onStart = { startState = it },
            onEnd = { endState = it },
            onCancel = { customSheet = false },
            onImport = {
                customSheet = false
                onImport(startState, importRangeMonthCount(startState, endState))
            }
        )
    }
}

/**
 * Shifts the viewed month by offset and abbreviates its name. An unparseable planMonth uses the
 * fixed fallback month, and an unknown month name gives an empty label.
 */
private fun chipMonth(planMonth: String, offset: Int): String {
    val source = YearMonth(planMonth) ?: YearMonth(2026, 1)
    // take(3) keeps the first three letters, so a name such as "September" becomes "Sep".
    return MonthNames.name(source.adding(offset).month)?.take(3) ?: ""
}

@Composable
private fun RangeChip(
    title: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // A 50 percent corner radius gives a full pill whatever the chip's height.
    val shape = RoundedCornerShape(percent = 50)
    // Clipping comes before background and clickable, so both the fill and the press ripple follow
    // the pill shape. The 44dp minimum height keeps a comfortable touch target.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) Pal.blueSolid else Pal.segbg)
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = Space.s),
        contentAlignment = Alignment.Center
    ) {
        // One line only, because four chips share the row at equal weight.
        Text(
            title,
            color = if (selected) Color.White else Pal.ink,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextToken.sans(13f, FontWeight.SemiBold).style
        )
    }
}

// True when the inclusive range spans more than 12 months
private fun rangeExceedsCap(from: String, to: String): Boolean {
    // Unparseable months fall back to the same fixed month. If both fail, the count is 1 and no
    // cap warning shows.
    val start = YearMonth(from) ?: YearMonth(2026, 1)
    val end = YearMonth(to) ?: YearMonth(2026, 1)
    // The +1 makes the count inclusive. If monthsUntil returns 11 from start to end, the count is
    // 12, which does not exceed the cap.
    return start.monthsUntil(end) + 1 > 12
}

// False when either month can't be parsed
private fun rangeEndsBeforeStart(from: String, to: String): Boolean {
    // Returning false here means a bad string never triggers the reversed-range message.
    val start = YearMonth(from) ?: return false
    val end = YearMonth(to) ?: return false
    return start.monthsUntil(end) < 0
}

@Composable
private fun PlanCustomRangeSheet(
    start: String,
    end: String,
    onStart: (String) -> Unit,
    onEnd: (String) -> Unit,
    onCancel: () -> Unit,
    onImport: () -> Unit
) {
    // Passing true skips the partially expanded state, so the sheet opens fully. Swipe or scrim
    // dismissal goes through the same onCancel as the Cancel button.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(true),
        containerColor = Pal.bg
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Space.xl)
                .padding(bottom = Space.xl),
            verticalArrangement = Arrangement.spacedBy(Space.l),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Custom Range",
                color = Pal.ink,
                style = TextToken.sans(17f, FontWeight.SemiBold).style
            )
            MonthYearPicker("Start month", start, onStart)
            MonthYearPicker("End month", end, onEnd)
            // Only an advisory caption; Import stays enabled.
            if (rangeExceedsCap(start, end)) {
                Text(
                    "You can import up to 12 months at once.",
                    color = Pal.muted,
                    style = FontScale.caption.style
                )
            }
            // startValue is parsed separately so the message can read its month and year. The null
            // check also lets the compiler treat it as non-null.
            val startValue = YearMonth(start)
            if (rangeEndsBeforeStart(start, end) && startValue != null) {
                val firstMonth = MonthNames.name(startValue.month) ?: ""
                Text(
                    "End is before start: only $firstMonth ${startValue.year} will be imported.",
                    color = Pal.muted,
                    style = FontScale.caption.style
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.m),
                verticalAlignment = Alignment.Top
            ) {
                QuietButton("Cancel", onCancel, Modifier.weight(1f))
                // Both buttons share the row at equal weight.
                ProminentButton("Import", onImport, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun MonthYearPicker(
    title: String,
    value: String,
    onValueChange: (String) -> Unit
) {
    // An unparseable value shows the fallback month, and the first step writes a valid string
    // back.
    val source = YearMonth(value) ?: YearMonth(2026, 1)
    // The year stepper is clamped to this range, from 2000 to ten years past the current year.
    val yearRange = 2000..(YearMonth.current().year + 10)
    Column(
        verticalArrangement = Arrangement.spacedBy(Space.xs),
        horizontalAlignment = Alignment.Start
    ) {
        SectionLabel(title)
        Row(
            modifier = Modifier.fillMaxWidth().cardOutline().padding(Space.s),
            horizontalArrangement = Arrangement.spacedBy(Space.s),
            verticalAlignment = Alignment.Top
        ) {
            // Month steps wrap within the same year; the year has its own stepper
            Stepper(
                text = MonthNames.name(source.month) ?: "",
                modifier = Modifier.weight(1f),
                onEarlier = { onValueChange(YearMonth(source.year, if (source.month == 1) 12 else source.month - 1).string) },
                onLater = { onValueChange(YearMonth(source.year, if (source.month == 12) 1 else source.month + 1).string) }
            )
            // At a boundary, coerceIn returns the same year, so the tap writes back the unchanged
            // value. For example, stepping earlier from 2000 stays at 2000.
            Stepper(
                text = source.year.toString(),
                modifier = Modifier.weight(1f),
                onEarlier = { onValueChange(YearMonth((source.year - 1).coerceIn(yearRange), source.month).string) },
                onLater = { onValueChange(YearMonth((source.year + 1).coerceIn(yearRange), source.month).string) }
            )
        }
    }
}

@Composable
private fun Stepper(
    text: String,
    modifier: Modifier,
    onEarlier: () -> Unit,
    onLater: () -> Unit
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 44dp box with 22dp corners gives a circular touch target and a circular ripple.
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).clickable(onClick = onEarlier),
            contentAlignment = Alignment.Center
        ) {
            // The auto-mirrored arrows flip in right-to-left layouts. Their content descriptions
            // give screen readers labels for the otherwise icon-only buttons.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Earlier", tint = Pal.blue)
        }
        // Weight pushes the arrows to the edges and centres the label between them.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = Pal.ink,
            textAlign = TextAlign.Center,
            style = TextToken.sans(15f, FontWeight.Medium).style
        )
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).clickable(onClick = onLater),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Later", tint = Pal.blue)
        }
    }
}
