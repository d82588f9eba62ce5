/*
 * Shows the Export tab, where the user grants calendar permission, picks or creates a destination
 * calendar and syncs duties into the phone's calendar. ExportHome reads its state from the
 * ExportHubModel held by the application object, so selection, loading, naming and syncing flags
 * outlive this screen. Settings keeps the chosen calendar ID and the last receipt. A permission
 * result, a resume, a pick or a create updates the model, and any of these can also write
 * settings. Both the Sync button and an export request from the import host start a sync whose
 * receipt callback stores the provider and the receipt.
 */
package com.caldazo.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.caldazo.app.export.ExportHubModel
import com.caldazo.app.export.calendarPermissions
import com.caldazo.core.CalendarOption
import com.caldazo.core.MonthNames
import com.caldazo.core.SyncMonthWindow
import com.caldazo.core.YearMonth
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.navigation.NavBackStackEntry
import androidx.compose.material.icons.filled.Share

/**
 * Written under "export.provider" each time a receipt is saved, so exports saved by this code
 * always record this provider.
 */
private const val PHONE_PROVIDER = "phone"

private val syncMessageStyle = TextToken.sans(12f).style

/** Records which provider made the last export and its receipt. */
internal fun exportHomeSaveReceipt(settings: Settings, receipt: String) {
    // Both keys are overwritten on each call. ExportHome reads "export.lastSync" back to show the
    // "Last export" line.
    settings.putString("export.provider", PHONE_PROVIDER)
    settings.putString("export.lastSync", receipt)
}

/**
 * Registers a single destination, routing AppTab.Export.home to ExportHome.
 */
fun NavGraphBuilder.exportTab(nav: NavHostController) {
    composable(AppTab.Export.home) { ExportHome() }
}

@Composable
internal fun ExportHome() {
    val context = LocalContext.current
    val settings = LocalSettings.current
    val db = LocalAppDB.current
    val importHost = LocalImportHost.current
    // The model belongs to the application object and is not created here, so its state is shared
    // beyond this composable. remember only skips the lookup on recomposition.
    val model = remember { (context.applicationContext as CaldaZoApp).exportHub }
    val scope = rememberCoroutineScope()
    // These settings are read again on every recomposition. An empty lastReceipt hides the "Last
    // export" line.
    val planMonth = settings.getString("plan.month")
    val selectedCalendarID = settings.getString("export.calendarID")
    val lastReceipt = settings.getString("export.lastSync")

    // The callback ignores the per-permission result map and asks the model again. A partial grant
    // therefore counts only if model.hasAccess reports access.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        model.refreshAccess()
        if (model.hasAccess) {
            scope.launch { model.loadCalendars() }
        } else {
            model.accessWasDenied()
        }
    }

    // Rechecking on each resume picks up permission changes made in system Settings through the
    // "Open Settings" link. It then restores the stored calendar selection in a coroutine.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        model.refreshAccess()
        scope.launch { exportHomeRestoreSelection(model, settings) }
    }
    // Keyed on the flag, so the effect runs again when the flag flips. Resetting it to false
    // relaunches the effect, and the if guard makes that second run do nothing, so one request
    // starts one sync.
    LaunchedEffect(importHost.exportRequested) {
        if (importHost.exportRequested) {
            importHost.exportRequested = false
            model.startSyncFromNote(
                storedCalendarID = selectedCalendarID,
                appDB = db,
                planMonth = planMonth,
                pilotBase = settings.base,
                ownerID = settings.companyID,
                onReceipt = { receipt -> exportHomeSaveReceipt(settings, receipt) },
            )
        }
    }
    // The window starts at the month SyncMonthWindow derives from the stored plan month.
    // startsAtPlanMonth is true only when that month is earlier than the current one. For example,
    // a start two months back selects the wording that mentions Plan.
    val startCurrentMonth = SyncMonthWindow.startMonth(raw = planMonth)
    val current = YearMonth.current()
    val startsAtPlanMonth = startCurrentMonth < current
    // take(3) abbreviates the name, so "September" becomes "Sep". A null name falls back to empty,
    // which leaves the label as a space followed by the year.
    val monthName = MonthNames.name(startCurrentMonth.month)?.take(3) ?: ""
    val monthLabel = "$monthName ${startCurrentMonth.year}"

    TabScreen(title = "Export") {
        TabHint(
            id = "export",
            text = "Sends your duties to your phone’s calendar. Only what changed is sent.",
        )
        Spacer(Modifier.height(Space.m))
        SectionLabel("Calendar Export")
        Spacer(Modifier.height(Space.s))
        Text(
            if (startsAtPlanMonth) "Exports $monthLabel onward — the month Plan is showing. Earlier months are left as they are."
            else "Exports $monthLabel onward. Earlier months are left as they are.",
            color = Pal.muted,
            style = FontScale.caption.style,
            modifier = Modifier.padding(bottom = 10.dp),
        )

        // Without access the picker is replaced by the access card, whose button requests the
        // calendarPermissions set.
        if (!model.hasAccess) {
            AccessCard(onGrant = { permissionLauncher.launch(calendarPermissions) })
        } else {
            // A pick writes the ID to both the model and settings, so the selection survives
            // restarts. It also clears any old sync message.
            CalendarPickerCard(
                model = model,
                onPick = { option ->
                    model.selectedCalendarID = option.id
                    settings.putString("export.calendarID", option.id)
                    model.syncMessage = null
                },
                onCreate = {
                    scope.launch { exportHomeCreateCalendar(model, settings) }
                },
            )
        }

        Spacer(Modifier.height(10.dp))
        // Sync is enabled only while a calendar is selected and no sync is running, so repeated
        // taps cannot start overlapping syncs from this button.
        Button(
            onClick = { model.startSync(db, planMonth, settings.base, settings.companyID) { receipt -> exportHomeSaveReceipt(settings, receipt) } },
            enabled = model.selectedCalendarID != null && !model.isSyncing,
            shape = RoundedCornerShape(Radius.md),
            colors = ButtonDefaults.buttonColors(containerColor = Pal.blueSolid, contentColor = Color.White),
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { if (model.isSyncing) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp) else Text("Sync", style = FontScale.headline.style) }

        when {
            // A sync message takes priority. The last-receipt line appears only when there is no
            // message and the stored receipt is non-empty.
            model.syncMessage != null -> {
                Text(model.syncMessage!!, color = Pal.muted, style = syncMessageStyle, modifier = Modifier.fillMaxWidth().padding(top = Space.s))
                // The link appears only after access was denied. Once a request is denied, the
                // system may stop showing the permission dialog, so the app details page becomes
                // the way to grant it.
                if (model.calendarAccessDenied) Text(
                    "Open Settings",
                    color = Pal.blue,
                    style = TextToken.sans(13f, FontWeight.SemiBold).style,
                    modifier = Modifier.padding(top = Space.s).clickable {
                        // The "package:" URI opens this app's own details page.
                        // FLAG_ACTIVITY_NEW_TASK lets the call work even when the context is not
                        // an Activity.
                        context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    },
                )
            }
            lastReceipt.isNotEmpty() -> Text("Last export · $lastReceipt", color = Pal.muted, style = FontScale.dataS.style, modifier = Modifier.fillMaxWidth().padding(top = Space.s))
        }
    }
}

@Composable
private fun AccessCard(onGrant: () -> Unit) {
    // The card keeps no state of its own. The caller's onGrant decides what the button does.
    Column(Modifier.fillMaxWidth().cardOutline().padding(horizontal = 14.dp, vertical = 13.dp)) {
        Text("Calendar access", color = Pal.ink, style = TextToken.sans(14f, FontWeight.SemiBold).style)
        Text(
            "EagleCrew needs your permission to read and change your calendar. It adds your duties and updates them when your roster changes. It touches only the events it created.",
            color = Pal.muted,
            style = FontScale.caption.style,
            modifier = Modifier.padding(top = 2.dp, bottom = Space.m),
        )
        Button(onClick = onGrant, shape = RoundedCornerShape(Radius.sm), colors = ButtonDefaults.buttonColors(containerColor = Pal.blueSolid, contentColor = Color.White)) { Text("Grant access", style = FontScale.subhead.style) }
    }
}

@Composable
private fun CalendarPickerCard(model: ExportHubModel, onPick: (CalendarOption) -> Unit, onCreate: () -> Unit) {
    Column(Modifier.fillMaxWidth().cardOutline().padding(bottom = 4.dp)) {
        Text("DESTINATION CALENDAR", color = Pal.faint, style = FontScale.label.style, modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp))
        // While calendars load, a spinner replaces both the list and the new-calendar row.
        if (model.isLoadingCalendars) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 13.dp), horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = Pal.muted, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                Text("Loading calendars…", color = Pal.muted, style = FontScale.body.style)
            }
        } else {
            if (model.calendars.isEmpty()) Text("No writable calendars found.", color = Pal.muted, style = FontScale.body.style, modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp))
            // groupBy keeps groups in the order each detail first appears, and options keep the
            // model's order within a group. An empty detail gets no header, but a detail of only
            // spaces still shows one.
            model.calendars.groupBy { it.detail }.forEach { (groupName, options) ->
                if (groupName.isNotEmpty()) Text(groupName, color = Pal.faint, style = FontScale.caption.style, modifier = Modifier.padding(start = 14.dp, top = Space.m, end = 14.dp))
                options.forEach { option ->
                    val isSelected = model.selectedCalendarID == option.id
                    CalendarRow(option = option, isSelected = isSelected, onClick = { onPick(option) })
                    // A divider follows every row, including the last one, which separates the
                    // list from the new-calendar row.
                    HorizontalDivider(modifier = Modifier.padding(start = 14.dp), color = Pal.hairline)
                }
            }
            NewCalendarRow(model = model, onCreate = onCreate)
        }
    }
}

@Composable
private fun CalendarRow(option: CalendarOption, isSelected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(option.title, color = Pal.ink, style = TextToken.sans(14f, FontWeight.SemiBold).style, modifier = Modifier.weight(1f))
        SelectMark(isSelected)
    }
}

@Composable
private fun SelectMark(isSelected: Boolean) {
    // Selected shows a filled green circle with a check. Unselected shows an empty ring. clip
    // comes first so the background is drawn as a circle.
    Box(
        Modifier.size(20.dp).clip(CircleShape).then(if (isSelected) Modifier.background(Pal.green) else Modifier.border(BorderStroke(1.5.dp, Pal.faint), CircleShape)),
        contentAlignment = Alignment.Center,
    ) { if (isSelected) Icon(Icons.Filled.Check, "Selected", tint = Color.White, modifier = Modifier.size(14.dp)) }
}

@Composable
private fun NewCalendarRow(model: ExportHubModel, onCreate: () -> Unit) {
    // The typed name lives in the model, so it persists across recompositions while naming mode is
    // on.
    if (model.isNamingCalendar) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = model.newCalendarName,
                onValueChange = { model.newCalendarName = it },
                textStyle = TextToken.sans(14f, FontWeight.SemiBold).style.copy(color = Pal.ink),
                singleLine = true,
                cursorBrush = SolidColor(Pal.blue),
                modifier = Modifier.weight(1f),
            )
            // While a calendar is being created, the spinner replaces Cancel and Create, so Create
            // cannot be pressed twice.
            if (model.isCreatingCalendar) CircularProgressIndicator(color = Pal.muted, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            else {
                Text("Cancel", color = Pal.muted, style = TextToken.sans(13f).style, modifier = Modifier.clickable { model.isNamingCalendar = false })
                // Create is disabled and greyed out for empty or whitespace-only names.
                Text("Create", color = if (model.newCalendarName.isBlank()) Pal.faint else Pal.blue, style = TextToken.sans(13f, FontWeight.SemiBold).style, modifier = Modifier.clickable(enabled = !model.newCalendarName.isBlank(), onClick = onCreate))
            }
        }
    } else {
        // Tapping fills in a default name, enters naming mode and clears any sync message before
        // the field appears.
        Row(
            Modifier.fillMaxWidth().clickable { model.newCalendarName = "EVA Duty"; model.isNamingCalendar = true; model.syncMessage = null }.padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = Pal.blue, modifier = Modifier.size(20.dp))
            Text("New calendar…", color = Pal.blue, style = TextToken.sans(14f, FontWeight.SemiBold).style)
        }
    }
}

/**
 * Composable-lambda singletons of the Export tab: its home destination and the
 * calendar-access button label.
 */
val exportHomeContent: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    { ExportHome() }

/**
 * Label content for a button row, built as a RowScope lambda so it can be passed straight to a
 * button's content slot.
 */
val allowCalendarAccessLabel: @Composable (RowScope.() -> Unit) =
    { Text("Allow calendar access", style = FontScale.bodyStrong.style) }

/**
 * createCalendar returns a nullable ID, and only a non-null one is stored. If creation returns
 * null, the previously stored calendar ID stays.
 */
internal suspend fun exportHomeCreateCalendar(model: ExportHubModel, settings: Settings) {
    model.createCalendar()?.let { settings.putString("export.calendarID", it) }
}

/**
 * The stored ID, which may be empty when nothing was chosen, is handed to the model to restore the
 * selection.
 */
internal suspend fun exportHomeRestoreSelection(model: ExportHubModel, settings: Settings) {
    model.restoreStoredSelection(settings.getString("export.calendarID"))
}

/**
 * Adapts exportHomeSaveReceipt to a (String) -> Unit bound to one Settings instance, so it can be
 * passed wherever a receipt callback is expected.
 */
private class ExportHomeSaveReceiptRef(private val settings: Settings) : (String) -> Unit {
    override fun invoke(receipt: String) = exportHomeSaveReceipt(settings, receipt)
}

/**
 * Same adapter as ExportHomeSaveReceiptRef: it forwards each receipt with its bound Settings.
 */
private class ExportHomeSaveReceiptAltRef(private val settings: Settings) : (String) -> Unit {
    override fun invoke(receipt: String) = exportHomeSaveReceipt(settings, receipt)
}

/**
 * Button content for export. While syncing it shows only a spinner. Otherwise the row shows a
 * share icon, and the leading spaces in "  Export" separate the label from the icon.
 */
@Composable
private fun RowScope.ExportButtonContent(model: ExportHubModel) {
    if (model.isSyncing) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Text("  Export", style = FontScale.title.style)
    }
}
