/*
 * Provides two bodies for a Plan month, a calendar grid and a self-scrolling list, and both turn a
 * tap back into a PlanDuty taken from the given duties. The incoming selection is a stable ID,
 * which each body turns into the day of the first duty carrying that ID. The grid also reports its
 * top in scroll-content coordinates through onViewportTop, and turns horizontal swipes into month
 * changes.
 */
package com.caldazo.app.plan

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.caldazo.core.MonthNames
import com.caldazo.core.PlanDuty
import com.caldazo.core.YearMonth
import com.caldazo.core.planMonthSummary
import java.time.DayOfWeek

/**
 * The grid body of the Plan month: the calendar, whose columns start on [weekStartsOn]; a tap on a
 * day selects its first duty and a horizontal swipe changes the month.
 */
@Composable
internal fun PlanGridScaffold(
    month: YearMonth,
    duties: List<PlanDuty>,
    weekStartsOn: DayOfWeek,
    selectedKeyID: String?,
    viewKey: String,
    todayVersion: Int,
    scrollParent: ScrollState,
    viewportTop: Float,
    onViewportTop: (Float) -> Unit,
    onSelectDay: (PlanDuty) -> Unit,
    onSwipePrevMonth: () -> Unit,
    onSwipeNextMonth: () -> Unit,
) {
    // A new viewKey throws away the remembered summary and today and builds the grid again from
    // scratch.
    key(viewKey) {
        val summary = remember(duties) { planMonthSummary(duties) }
        // Changing todayVersion recomputes today even when the month stays the same.
        val today = remember(month, todayVersion) { planTodayDay(month) }
        // This is the running horizontal drag total, reset when each drag starts. It is a plain
        // variable because nothing is drawn from it.
        var drag = 0f
        Box(
            Modifier.fillMaxWidth()
                // The grid top in scroll-content coordinates, where the page is scrolled to.
                .onGloballyPositioned { onViewportTop(it.positionInRoot().y + scrollParent.value) }
                .pointerInput(month) {
                    // The detector restarts whenever the month changes. Ending a drag more than
                    // 80px to the right goes to the previous month and more than 80px to the left
                    // goes to the next; for example +120 moves back, while +50 does nothing.
                    detectHorizontalDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = { if (drag > 80f) onSwipePrevMonth() else if (drag < -80f) onSwipeNextMonth() },
                    ) { _, amount -> drag += amount }
                },
        ) {
            // A tap on a day picks the first duty on that day, so tapping a day with no duty does
            // nothing.
            PlanCalendarGrid(
                month = month,
                summary = summary,
                selectedDay = duties.firstOrNull { it.key.stableID == selectedKeyID }?.day,
                today = today,
                onSelect = { day -> duties.firstOrNull { it.day == day }?.let(onSelectDay) },
            )
        }
    }
}

/** The list body of the Plan month, scrolling on its own; a tap selects the duty. */
@Composable
internal fun ColumnScope.PlanDayList(duties: List<PlanDuty>, selectedKeyID: String?, onSelectDay: (PlanDuty) -> Unit) {
    // The month comes from the first seven characters of the first duty's local departure date.
    // With no duties, or no such date on the first duty, nothing is drawn.
    val month = duties.firstOrNull()?.localDepDate?.let { YearMonth(it.take(7)) } ?: return
    val page = rememberScrollState()
    // weight(1f, fill = false) lets the list take at most the column's remaining height while
    // staying shorter when its content is shorter. It scrolls with its own state.
    Box(Modifier.weight(1f, fill = false).verticalScroll(page)) {
        // If MonthNames has no name for the month, the label falls back to the month's number. The
        // viewport top is fixed at zero because the list scrolls inside its own box.
        PlanListView(
            month = month,
            duties = duties,
            monthLabel = "${MonthNames.name(month.month) ?: month.month} ${month.year}",
            target = duties.firstOrNull { it.key.stableID == selectedKeyID }?.day,
            page = page,
            viewportTop = { 0f },
            onOpen = onSelectDay,
        )
    }
}
