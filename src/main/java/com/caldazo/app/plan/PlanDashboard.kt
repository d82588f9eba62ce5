/*
 * Builds the Plan tab: a header with a Today button and a grid/list toggle, a month bar, a card
 * for the selected duty, the month's days as a grid or a list, and import, metrics, change log and
 * last-import rows. PlanDashboard reads the model, settings, database and import host from
 * composition locals and passes callbacks down to the private composables, which hold no state of
 * their own. Month changes and duty selection go through the model. Reloads follow the database
 * generation, returns to the app and finished imports. The view mode and the shown month are kept
 * in settings, so both survive leaving the screen.
 */
package com.caldazo.app.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.caldazo.app.FontScale
import com.caldazo.app.ImportHost
import com.caldazo.app.LocalAppDB
import com.caldazo.app.LocalImportHost
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.ScreenBackground
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.import_.PlanImportControls
import com.caldazo.app.import_.startImport
import com.caldazo.core.AppDB
import com.caldazo.core.DutyKind
import com.caldazo.core.MonthNames
import com.caldazo.core.PlanCardDetail
import com.caldazo.core.PlanDuty
import com.caldazo.core.PlanDutyKind
import com.caldazo.core.YearMonth
import com.caldazo.core.systemZone
import com.caldazo.core.planCardShortLabel
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Plan tab root: months, duty card, day grid, and import refresh. */
@Composable
fun PlanDashboard(nav: PlanNav) {
    val settings = LocalSettings.current
    val db = LocalAppDB.current
    val host = LocalImportHost.current
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // Remembered once per composition, so the month saved in settings only matters on first entry;
    // an empty saved value falls back to the current year-month.
    val model = remember { PlanSession.model(settings.getString("plan.month").ifEmpty(::currentYearMonth)) }
    val confirm = PlanSession.confirm
    val companyId = settings.companyID
    val base = settings.base
    // Only the exact value "grid" picks the calendar; any other stored string shows the list
    // layout.
    val viewMode = settings.getString("plan.viewMode", "grid")

    val pullState = rememberPullToRefreshState()
    val listScroll = rememberScrollState()
    var viewportTop by remember { mutableStateOf(0f) }
    // Returning to grid mode resets the shared scroll to the top, so the grid does not open
    // part-way down from an earlier visit.
    LaunchedEffect(viewMode) { if (viewMode == "grid") listScroll.scrollTo(0) }
    var confirmDelete by remember { mutableStateOf(false) }
    var monthMenu by remember { mutableStateOf(false) }
    // Set when a pull-to-refresh starts an import while no import request is pending. It decides
    // whether the finished import reloads the shown month or jumps to today.
    var importingAnotherMonth by remember { mutableStateOf(false) }

    // An unparsable month string falls back to January 2026, so the grid and title always have a
    // valid month.
    val month = YearMonth(model.month) ?: YearMonth(2026, 1)
    // If the month number has no name, the raw month string is shown as the title.
    val monthTitle = MonthNames.name(month.month)?.let { "$it ${month.year}" } ?: model.month
    val currentDuty = model.currentDuty

    // Reloads the duties each time the database generation changes, and once on first composition.
    LaunchedEffect(db.generation) { model.load(db) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // The first resume is the initial show, not a return to the app.
        var firstResume = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Every later resume counts as a return, so the model can refresh after the user
                // comes back to the app.
                if (firstResume) firstResume = false else model.returnedToApp(db)
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the lifecycle owner changes or the screen leaves stops a
        // stale model from getting resume callbacks.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Extras are reloaded when the selected duty changes by stable ID or the database changes. A
    // null duty is still a distinct key.
    LaunchedEffect(currentDuty?.key?.stableID, db.generation) {
        model.loadBriefingExtras(db, companyId)
    }
    // Runs once on entry. The duty confirmation check is skipped while an import request is open
    // or a confirmation is already waiting, so the two dialogs never stack.
    LaunchedEffect(Unit) { if (host.request == null && confirm.waiting == null) confirm.check(appContext, settings, db) }
    LaunchedEffect(model.month) { settings.putString("plan.month", model.month) }

    // Starts equal to the host's count, so the effect's first run does nothing; only an import
    // that closes later triggers the refresh.
    var lastClosedCount by remember { mutableStateOf(host.closedCount) }
    LaunchedEffect(host.closedCount) {
        if (host.closedCount != lastClosedCount) {
            lastClosedCount = host.closedCount
            // For example, with the count going from 4 to 5 after a pull-to-refresh, the shown
            // month reloads in place; after an import started elsewhere the view jumps to today.
            // The flag is then cleared for the next import.
            if (importingAnotherMonth) model.load(db) else model.jumpToToday(db)
            importingAnotherMonth = false
            model.loadBriefingExtras(db, companyId)
            // Waits out the host's note before the confirmation check: a note that lasts 3 seconds
            // gives a 3500 ms delay, the extra 500 ms letting it clear first.
            host.note?.let { delay((host.noteSeconds(it) * 1000).toLong() + 500L) }
            // No confirmation check when the import ended by going to export.
            if (!host.wentToExport) confirm.check(appContext, settings, db)
        }
    }

    ScreenBackground {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Header(
                subtitle = identityLine(settings.pilotName, base, companyId),
                viewMode = viewMode,
                onToday = { model.jumpToToday(db) },
                onViewMode = { settings.putString("plan.viewMode", it) },
            )
            // isRefreshing stays false because the import runs in the host's own flow. The
            // launched animateToHidden retracts the indicator as soon as the pull fires.
            PullToRefreshBox(
                isRefreshing = false,
                onRefresh = {
                    if (host.request == null) importingAnotherMonth = true
                    openImport(model, host, companyId, base)
                    scope.launch { pullState.animateToHidden() }
                },
                modifier = Modifier.fillMaxSize(),
                state = pullState,
            ) {
                // Only grid mode makes this column scroll, and the grid gets the same scroll state
                // as scrollParent. In list mode the column does not scroll.
                Column(
                    Modifier.fillMaxSize()
                        .then(if (viewMode == "grid") Modifier.verticalScroll(listScroll) else Modifier)
                        .padding(horizontal = Space.l),
                    verticalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    Spacer(Modifier.height(Space.xs))
                    MonthHeader(
                        label = monthTitle,
                        menuExpanded = monthMenu,
                        setMenu = { monthMenu = it },
                        onPrev = { shiftMonth(model, db, -1) },
                        onNext = { shiftMonth(model, db, +1) },
                        onDelete = { confirmDelete = true },
                    )
                    NextDutyCard(
                        model, base, monthTitle, nav,
                        onImport = { openImport(model, host, companyId, base) },
                    )
                    Spacer(Modifier.fillMaxWidth().height(Space.xs))
                    if (viewMode == "grid") {
                        // viewKey changes with both the month and the database generation, so the
                        // grid can tell a new month or new data apart from a recomposition.
                        PlanGridScaffold(
                            month = month, duties = model.duties, weekStartsOn = model.weekStartsOn,
                            selectedKeyID = currentDuty?.key?.stableID,
                            viewKey = "${model.month}:${db.generation}", todayVersion = model.todayVersion,
                            scrollParent = listScroll,
                            viewportTop = viewportTop, onViewportTop = { viewportTop = it },
                            onSelectDay = { model.selectDay(it.key.stableID) },
                            onSwipePrevMonth = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); shiftMonth(model, db, -1) },
                            onSwipeNextMonth = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); shiftMonth(model, db, +1) },
                        )
                    } else {
                        PlanDayList(model.duties, selectedKeyID = currentDuty?.key?.stableID, onSelectDay = { model.selectDay(it.key.stableID) })
                        RestPlannerRow { nav.restList() }
                    }
                    // The controls pass a start month and a page count, so the import can cover
                    // months other than the one on screen.
                    PlanImportControls(model.month, onImport = { start, count -> openImport(model, host, companyId, base, start, count) })
                    PlanMetricsView(model.grabbedTotals)
                    PlanChangeLog(model.changeLog) { run -> nav.log(run.orEmpty()) }
                    LastImportRow(model.lastScheduleGrab)
                    // Bottom padding so the last row can scroll clear of anything drawn over the
                    // lower edge.
                    Spacer(Modifier.fillMaxWidth().height(88.dp))
                }
            }
        }
    }

    // Shown whenever the confirmation session holds a duty. Dismissing it also reloads the model,
    // since the duty data may have changed.
    confirm.duty?.let { duty ->
        ConfirmDutyDialog(
            duty, confirm.step,
            onConfirm = { confirm.confirm() },
            onDismiss = { confirm.close(); model.load(db) },
        )
    }
    // Deletion happens only from the confirm button; dismissing or cancelling just hides the
    // dialog.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; model.deleteMonth(db) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete $monthTitle?", color = Pal.ink) },
            text = { Text("This removes the imported duties for this month.", color = Pal.muted) },
            containerColor = Pal.card,
        )
    }
}

/**
 * A blank or whitespace-only pilot name falls back to the company ID: name "  ", company "C1",
 * base "B" gives "C1 · B".
 */
private fun identityLine(pilotName: String, base: String, companyId: String): String {
    val name = pilotName.trim().ifEmpty { companyId }
    return "$name · $base"
}

@Composable
private fun Header(subtitle: String, viewMode: String, onToday: () -> Unit, onViewMode: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.l).padding(top = Space.m, bottom = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Tx("Plan", TextToken.sans(28f, FontWeight.Bold), Pal.ink)
            Tx(subtitle, FontScale.caption, Pal.muted, maxLines = 1)
        }
        Tx(
            "Today",
            TextToken.sans(14f, FontWeight.Medium),
            Pal.ink,
            Modifier.clip(RoundedCornerShape(50)).clickable { onToday() }.padding(horizontal = 12.dp, vertical = 8.dp),
        )
        Row(Modifier.clip(RoundedCornerShape(50)).background(Pal.segbg).padding(2.dp)) {
            // Segment order follows this list. The active segment is the one whose key equals
            // viewMode, so an unknown mode highlights neither.
            listOf("grid" to Icons.Filled.DateRange, "list" to Icons.AutoMirrored.Filled.List).forEach { (mode, icon) ->
                val on = viewMode == mode
                Box(
                    Modifier.clip(RoundedCornerShape(50))
                        .background(if (on) Pal.segactive else Color.Transparent)
                        .clickable { onViewMode(mode) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) { Icon(icon, contentDescription = if (mode == "grid") "Calendar" else "List", modifier = Modifier.size(18.dp), tint = if (on) Pal.ink else Pal.muted) }
            }
        }
    }
}

/**
 * The menu's open state belongs to the caller; this composable only reads it and reports changes
 * through setMenu.
 */
@Composable
private fun MonthHeader(
    label: String, menuExpanded: Boolean, setMenu: (Boolean) -> Unit,
    onPrev: () -> Unit, onNext: () -> Unit, onDelete: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Space.xs), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clickable { onPrev() }, contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous month", Modifier.size(22.dp), tint = Pal.muted)
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // A long press on the month title opens the month menu.
            Tx(label, FontScale.title, Pal.ink, Modifier.combinedClickable(onClick = {}, onLongClick = { setMenu(true) }).padding(vertical = 10.dp))
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { setMenu(false) }, containerColor = Pal.card) {
                DropdownMenuItem(
                    text = { Text("Delete $label") },
                    onClick = { setMenu(false); onDelete() },
                    leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                )
            }
        }
        Box(Modifier.size(44.dp).clickable { onNext() }, contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next month", Modifier.size(22.dp), tint = Pal.muted)
        }
    }
}

/**
 * Shows the empty-month card when the month has no duties. Otherwise it shows the selected duty,
 * or a placeholder, with its navigation wired in.
 */
@Composable
private fun NextDutyCard(model: PlanScreenModel, base: String, monthTitle: String, nav: PlanNav, onImport: () -> Unit) {
    val db = LocalAppDB.current
    val haptics = LocalHapticFeedback.current
    val duty = model.currentDuty
    // The second argument is true only when no schedule has ever been imported, which sets the
    // empty card apart from a month that simply has no duties.
    if (model.duties.isEmpty()) return PlanEmptyMonthCard(monthTitle, model.lastScheduleGrab == null, onImport)
    // Placeholder ground duty with a dash, used when the month has duties but none is selected.
    val shown = duty ?: PlanDuty("—", "", "", dutyType = DutyKind.Ground.dutyTypeString)
    // The detail button is hidden for the placeholder, days off and leave.
    val showPre = duty != null && shown.kind != PlanDutyKind.dayoff && shown.kind != PlanDutyKind.leave
    PlanDutyCard(
        duty = shown, showDetailButton = showPre,
        headerTitle = headerTitle(model),
        nextDutyLabel = model.nextPreview?.let(::planCardShortLabel),
        extras = model.briefingExtras,
        base = base,
        layoverPool = model.duties + model.upcomingDuties,
        onNextDuty = {
            if (model.nextPreview != null) {
                // Both the haptic tick and the advance are skipped when there is no next duty to
                // preview.
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                model.nextDuty(db)
            }
        },
        onDetail = { target ->
            when (target) {
                // Detail navigation uses the shown duty's key; the placeholder never reaches here
                // because its detail button is hidden.
                PlanCardDetail.flight -> nav.flight(shown.key)
                PlanCardDetail.nonFlight -> nav.duty(shown.key)
                PlanCardDetail.none -> {}
            }
        },
        onLayover = nav.layover,
    )
}

/**
 * Returns "PLAN" when the displayed date is missing or cannot be parsed, and "TODAY" when it is
 * today.
 */
private fun headerTitle(model: PlanScreenModel): String {
    val day = planDate(model.displayedDate) ?: return "PLAN"
    // Today is taken in the zone from systemZone(), so the label changes at local midnight in that
    // zone.
    if (day == LocalDate.now(systemZone())) return "TODAY"
    // Any other day is formatted with the weekday, day and month pattern, then upper-cased with
    // Locale.ROOT, so the case mapping does not depend on the device locale.
    return dayFormatter("EEE d MMM").format(day).uppercase(Locale.ROOT)
}

@Composable
private fun RestPlannerRow(onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Pal.card, RoundedCornerShape(Radius.md))
            .clickable { onClick() }.padding(horizontal = 13.dp, vertical = Space.m)
            .testTag("planRestPlannerLink"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Tx("Rest Planner", TextToken.sans(12f), Pal.ink2)
            Tx("Sleep windows for your layovers", FontScale.caption, Pal.muted)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), tint = Pal.muted)
    }
}

@Composable
private fun LastImportRow(grab: String?) {
    Row(
        Modifier.fillMaxWidth().background(Pal.card, RoundedCornerShape(Radius.md))
            .padding(horizontal = 13.dp, vertical = Space.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tx("Last import", TextToken.sans(12f), Pal.ink2, Modifier.weight(1f))
        Tx(grabTimestampLabel(grab, "Not imported yet"), FontScale.dataS, Pal.muted)
    }
}

/**
 * Used by the arrows and the swipes with a delta of -1 or +1. An unparsable current month makes
 * this a no-op instead of jumping somewhere arbitrary.
 */
private fun shiftMonth(model: PlanScreenModel, db: AppDB, delta: Int) {
    val current = YearMonth(model.month) ?: return
    model.showMonth(current.adding(delta).string, db)
}

/** Starts an import for the given month, by default the one on screen. */
private fun openImport(model: PlanScreenModel, host: ImportHost, companyId: String, baseIata: String, targetMonth: String = model.month, pageCount: Int = 1) {
    // A single page of the given month unless the caller passes a start and count, as the import
    // controls do.
    host.startImport(companyId, baseIata, targetMonth, pageCount)
}
