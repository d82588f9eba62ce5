/*
 * Builds the modal bottom sheet that shows the result of a schedule import before anything is
 * stored, and offers Discard or Save. ImportConfirmSheet reads a ConfirmPresentation and lays it
 * out in order: title and question, anomaly callouts, a four-cell counts strip, changed duties and
 * a note. Everything except the button row sits in one vertical scroll. The private helpers only
 * render the pieces they are given. Taps come back through onCancel, onCommit and onRetry, and the
 * sheet keeps no state of its own beyond the sheet and scroll states.
 */
package com.caldazo.app.import_

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.app.SectionLabel
import com.caldazo.core.ConfirmPresentation
import com.caldazo.core.DutyChange
import com.caldazo.core.ImportConfirmSummary
import com.caldazo.core.ScheduleChangeList

/** Import confirmation sheet: what changed, plus Discard/Save.
 *
 *  Non-dismissable: the sheet state refuses to settle on Hidden and the back press does
 *  nothing, so the only ways out are the explicit [onCancel] (Discard) and [onCommit] (Save). */
@Composable
fun ImportConfirmSheet(presentation: ConfirmPresentation, onCancel: () -> Unit, onCommit: () -> Unit, onRetry: (List<String>) -> Unit = {}) {
    // skipPartiallyExpanded opens the sheet straight to full height. Because confirmValueChange
    // rejects Hidden, a swipe down snaps back instead of closing the sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden })
    // The empty lambda means a tap on the scrim outside the sheet does nothing, which keeps
    // Discard and Save as the only ways out.
    ModalBottomSheet(
        onDismissRequest = {},
        sheetState = sheetState,
        containerColor = Pal.bg,
        // `confirmValueChange` drops the Hidden settle; this drops back-press dismissal.
        properties = ModalBottomSheetProperties(
            shouldDismissOnBackPress = false,
        ),
    ) {
        // navigationBarsPadding keeps the button row clear of the system navigation bar. The
        // bottom padding adds space under it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Space.xl)
                .padding(bottom = Space.xl),
            verticalArrangement = Arrangement.spacedBy(Space.l),
        ) {
            // Everything above the buttons scrolls; the button row stays outside the scroll.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Space.l),
            ) {
                // The title always shows. The question line is skipped when it is an empty string.
                Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                    Text(presentation.title, style = TextToken.sans(17f, FontWeight.SemiBold).style, color = Pal.ink)
                    if (presentation.question.isNotEmpty()) {
                        Text(presentation.question, style = FontScale.body.style, color = Pal.ink2)
                    }
                }

                // Anomaly callouts first (failures red, removals/warnings amber), before the counts;
                // removed duties are listed in the data style.
                if (hasAnomalies(presentation)) {
                    // The order is fixed: red failures, then retry buttons, then the amber removal
                    // header with its dimmed entries, then amber warnings.
                    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                        // Each failure string gets its own red-barred row.
                        presentation.failures.forEach { AnomalyRow(it, Pal.red) }
                        // Failed months get retry buttons.
                        if (presentation.failedMonths.isNotEmpty()) RetryRow(presentation.failedMonths, onRetry)
                        // The header row is only emitted when there is at least one removal. After
                        // it comes one dimmed row per removed duty.
                        if (presentation.removals.isNotEmpty()) {
                            AnomalyRow("No longer on the schedule — removed on save:", Pal.amber)
                            presentation.removals.forEach { AnomalyRow(ScheduleChangeList.removedLabel(it), Pal.amber, dim = true) }
                        }
                        presentation.warnings.forEach { AnomalyRow(it, Pal.amber) }
                    }
                }

                // The counts strip is always shown, even when every count is zero.
                CountsGrid(presentation)

                // The changed-duties section, including its label, is omitted when there are no
                // changes.
                if (presentation.changes.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                        SectionLabel("Changed duties")
                        DutyChangeRows(presentation.changes)
                    }
                }

                // The note is shown only when it is non-empty, in muted caption style.
                if (presentation.note.isNotEmpty()) {
                    Text(presentation.note, style = FontScale.caption.style, color = Pal.muted)
                }
            }

            // Both buttons take weight 1f, so they split the row width equally. Because the row
            // sits outside the scrolling column, it stays visible however long the content is.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.m),
                verticalAlignment = Alignment.Top,
            ) {
                // Discard calls onCancel and Save calls onCommit. Nothing is committed from this
                // sheet any other way.
                QuietButton("Discard", onCancel, modifier = Modifier.weight(1f))
                ProminentButton("Save", onCommit, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** Retry buttons for failed months, below a hint on what Save does with them. */
@Composable
private fun RetryRow(months: List<String>, onRetry: (List<String>) -> Unit) {
    // The hint text sits above the buttons and explains what Save does with the months that
    // failed.
    Column(verticalArrangement = Arrangement.spacedBy(Space.s), horizontalAlignment = Alignment.Start) {
        Text(
            "Save keeps the months that were read; a failed month stays as it was. Or read it again first.",
            style = FontScale.caption.style,
            color = Pal.muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.Top) {
            // There is one button per failed month, and each passes a one-element list to onRetry.
            // With two failed months there are two buttons, and each retries only its own month.
            months.forEach { month ->
                QuietButton("Retry ${ImportConfirmSummary.shortMonth(month)}", onClick = { onRetry(listOf(month)) })
            }
        }
    }
}

/**
 * This is true when any of failures, removals or warnings is non-empty. failedMonths is not
 * checked here, so the retry row renders only if one of these three lists has entries.
 */
private fun hasAnomalies(p: ConfirmPresentation) =
    p.failures.isNotEmpty() || p.removals.isNotEmpty() || p.warnings.isNotEmpty()

@Composable
private fun AnomalyRow(text: String, tint: Color, dim: Boolean = false) {
    // height(IntrinsicSize.Min) sizes the row to its text. That lets the bar's fillMaxHeight match
    // the text height instead of taking all the available height.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.Top,
    ) {
        // This is a 3dp rounded bar in the tint colour, marking the row's severity.
        Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(1.5.dp)).background(tint))
        Text(
            text,
            style = (if (dim) FontScale.dataM else FontScale.body).style,
            color = Pal.ink,
            modifier = Modifier.weight(1f),
        )
    }
}

/** New | Unchanged | Changed | Removed strip; removed tints amber when nonzero. */
@Composable
private fun CountsGrid(presentation: ConfirmPresentation) {
    // There are four equal-weight cells with three dividers between them, drawn inside the card
    // outline.
    Row(
        Modifier
            .fillMaxWidth()
            .cardOutline()
            .padding(vertical = Space.m),
        verticalAlignment = Alignment.Top,
    ) {
        CountCell(presentation.newCount.toString(), "NEW", Modifier.weight(1f))
        CountDivider()
        CountCell(presentation.matchedCount.toString(), "UNCHANGED", Modifier.weight(1f))
        CountDivider()
        CountCell(presentation.changedCount.toString(), "CHANGED", Modifier.weight(1f))
        CountDivider()
        // Only the removed count changes colour. It turns amber when it is above 0 and stays ink
        // at 0.
        CountCell(presentation.removedCount.toString(), "REMOVED", Modifier.weight(1f), tint = if (presentation.removedCount > 0) Pal.amber else Pal.ink)
    }
}

@Composable
private fun CountDivider() {
    // This is a fixed 30dp vertical hairline. Its height does not follow the height of the cells
    // beside it.
    Box(Modifier.width(1.dp).height(30.dp).background(Pal.hairline))
}

@Composable
private fun CountCell(value: String, label: String, modifier: Modifier = Modifier, tint: Color = Pal.ink) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, style = FontScale.dataL.style, color = tint)
        // The labels use extra letter spacing and are centred under their numbers.
        Text(label, style = FontScale.label.style.copy(letterSpacing = 1.sp), color = Pal.faint, textAlign = TextAlign.Center)
    }
}

/** Changed-duty rows: title + amber lines per changed field, with hairline dividers between rows. */
@Composable
internal fun DutyChangeRows(changes: List<DutyChange>) {
    Column(
        // Column (not LazyColumn): this is inside the sheet's outer vertical scroll.
        Modifier.fillMaxWidth().cardOutline(),
    ) {
        // A hairline is drawn before every row except the first, so n changed duties give n−1
        // dividers.
        changes.forEachIndexed { index, duty ->
            if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.hairline))
            Column(
                Modifier.fillMaxWidth().padding(horizontal = Space.m, vertical = Space.s),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(duty.title, style = TextToken.mono(13f, FontWeight.SemiBold).style, color = Pal.ink)
                // Each changed field of the duty gets its own amber line, in the order listed
                // under the duty title.
                duty.fields.forEach { field ->
                    Text(field.text, style = FontScale.dataM.style, color = Pal.amber)
                }
            }
        }
    }
}
