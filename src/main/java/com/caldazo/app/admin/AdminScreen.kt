/*
 * Lays out the Admin tab as a column of sections and implements its local-data and duty-colour
 * sections. An AdminModel, remembered per database and loaded once, supplies the counts, status
 * and error text. The buttons call the model's backup, restore, purge and delete-all through small
 * suspend wrappers launched on the composition's coroutine scope. Restore and delete-all also ask
 * WidgetRefresh to update the widget once they finish. Deleting everything takes two confirmations
 * in a row, carried by two boolean states that are handed from one dialog to the next.
 */
package com.caldazo.app.admin

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.caldazo.app.AppTab
import com.caldazo.app.DutyColorStore
import com.caldazo.app.DutySlot
import com.caldazo.app.FontScale
import com.caldazo.app.LocalAppDB
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.SectionLabel
import com.caldazo.app.Settings
import com.caldazo.app.Space
import com.caldazo.app.TabScreen
import com.caldazo.app.bus.CrewBusAdminSection
import com.caldazo.app.rest.restListRoute
import com.caldazo.app.widget.WidgetRefresh
import java.util.Locale
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.compose.foundation.layout.RowScope

/** The Admin tab: identity, permissions, crew bus sign-in, local data, duty colours and the rest
 *  planner entry. */
@Composable
fun AdminScreen(nav: NavHostController) {
    val context = LocalContext.current
    val settings = LocalSettings.current
    val db = LocalAppDB.current
    // The model is keyed on the database, so a different database gets a new model built with the
    // app's files and cache directories.
    val model = remember(db) { AdminModel(db, context.filesDir, context.cacheDir) }
    // Keyed on the model, so load runs once for each model instance, and again only when the
    // database changes.
    LaunchedEffect(model) { model.load() }

    TabScreen("Admin") {
        IdentitySection(settings)
        PermissionsSection()
        CrewBusAdminSection()
        LocalDataSection(model, context)
        DutyColorsSection(settings)
        SectionLabel("Rest Planner", Modifier.padding(top = Space.l, bottom = Space.s))
        AdminButton("Rest Planner ›") { nav.navigate(restListRoute(AppTab.Admin.route)) }
        // This empty box only adds Space.xl of room below the last button.
        Box(Modifier.padding(bottom = Space.xl))
    }
}

@Composable
private fun LocalDataSection(model: AdminModel, context: Context) {
    val scope = rememberCoroutineScope()
    // There is one flag per dialog. showDelete and showDelete2 are the first and second steps of
    // delete-all.
    val showCopies = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val showDelete2 = remember { mutableStateOf(false) }
    // A restore or a delete-all changes what the widget shows.
    fun changed(work: suspend () -> Unit) = scope.launch { work(); WidgetRefresh.request(context) }
    // OpenDocument hands back null when the user leaves the picker without choosing, and then
    // nothing happens. A chosen document is restored and the widget is refreshed after that.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) changed { restoreFromUri(model, uri, context) }
    }

    SectionLabel("Local data", Modifier.padding(top = Space.l, bottom = Space.s))
    AdminCard {
        AdminKVRow("Duties", model.dutyCount.toString(), true)
        AdminDivider()
        AdminKVRow("Months", model.monthCoverage, true)
        AdminDivider()
        AdminKVRow("Page copies", model.escrowCount.toString(), true)
        AdminDivider()
        AdminKVRow("Last import", grabTimestampLabel(model.lastImportAt, "Never"), false)
        AdminDivider()
        // Bytes are divided by 1,048,576 and shown with one decimal; Locale.ROOT always uses a
        // dot. For example, 3,670,016 bytes reads "3.5 MB".
        AdminKVRow("Database", String.format(Locale.ROOT, "%.1f MB", model.dbBytes / 1_048_576.0), true)
    }
    model.loadError?.let { Text(it, color = Pal.red, style = FontScale.caption.style) }
    Column(Modifier.padding(top = Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
        // Unlike restore and delete-all, backup is launched directly and does not ask for a widget
        // refresh.
        AdminButton("Back up and share", color = Pal.blue) { scope.launch { backupAndShare(model, context) } }
        // The picker accepts documents of any type.
        AdminButton("Restore from backup", color = Pal.blue) { picker.launch(arrayOf("*/*")) }
        // The button is disabled when there are no page copies to delete.
        AdminButton("Delete saved page copies", color = Pal.red, enabled = model.escrowCount > 0) { showCopies.value = true }
        AdminButton("Delete all records", color = Pal.red) { showDelete.value = true }
    }
    model.dataStatus?.let { Text(it, Modifier.padding(top = Space.xs), color = Pal.muted, style = FontScale.caption.style) }

    AdminConfirm(showCopies, "Delete saved page copies?",
        "The copies of the portal pages kept from your imports are deleted. Your duties stay.") {
        // The purge is launched directly rather than through changed, so it does not refresh the
        // widget.
        TextButton(onClick = { showCopies.value = false; scope.launch { purgeEscrowOnly(model) } }) { DeleteCopiesLabel(model.escrowCount) }
    }
    AdminConfirm(showDelete, "Delete all records?", "Every duty, crew list, total and page copy on this phone is deleted.") {
        // Continue does not delete anything; it only moves on to the second confirmation.
        dataSectionDeleteButton(showDelete, showDelete2) { Text("Continue", color = Pal.red) }
    }
    AdminConfirm(showDelete2, "This can't be undone", "Delete everything now? A backup is the only way back.") {
        // Only this second confirmation runs delete-all, followed by a widget refresh.
        TextButton(onClick = { showDelete2.value = false; changed { deleteAllRecords(model) } }) { Text("Delete everything", color = Pal.red) }
    }
}

/** A confirmation shown while [shown] is set; Cancel and a dismissal clear it. */
@Composable
private fun AdminConfirm(shown: MutableState<Boolean>, title: String, text: String, confirm: @Composable () -> Unit) {
    // Returning before the dialog is built means a cleared flag removes the dialog entirely.
    if (!shown.value) return
    AlertDialog(
        onDismissRequest = { shown.value = false },
        title = { Text(title, color = Pal.ink) },
        text = { Text(text, color = Pal.muted) },
        confirmButton = confirm,
        dismissButton = { TextButton(onClick = { shown.value = false }) { Text("Cancel") } },
        containerColor = Pal.card,
    )
}

/** One row a duty colour slot: its swatch choices among the Pal duty colours. */
@Composable
private fun DutyColorsSection(settings: Settings) {
    // The list order numbers the swatches 1 to 6 in their accessibility labels.
    val choices = listOf(Pal.dutyJade, Pal.dutyBlue, Pal.dutyCoral, Pal.dutyAmber, Pal.dutyViolet, Pal.dutyGraphite)
    SectionLabel("Duty colours", Modifier.padding(top = Space.l, bottom = Space.s))
    AdminCard {
        DutySlot.entries.forEachIndexed { index, slot ->
            if (index > 0) AdminDivider()
            // A swatch is marked selected only when it equals this stored colour, so a stored
            // colour outside the six choices leaves every swatch unmarked.
            val current = DutyColorStore.color(slot, settings)
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(slot.label, Modifier.weight(1f), color = Pal.ink, style = FontScale.body.style)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a swatch stores that colour for this slot only; the row then
                    // recomposes with the new selection.
                    choices.forEachIndexed { n, color ->
                        Swatch(color, selected = color == current, "${slot.label} colour ${n + 1}") {
                            DutyColorStore.setColor(color, slot, settings)
                        }
                    }
                }
            }
        }
    }
    Box(Modifier.padding(top = Space.s)) {
        // Reset goes through the same store that the swatches read.
        AdminButton("Reset to Defaults") { DutyColorStore.reset(settings) }
    }
}

@Composable
private fun Swatch(color: Color, selected: Boolean, label: String, onClick: () -> Unit) {
    // A 22dp filled circle. When selected it gets a 2dp ink ring; otherwise the border has zero
    // width and is transparent. The semantics label gives screen readers a name, because the box
    // has no text.
    Box(
        Modifier.size(22.dp).background(color, CircleShape)
            .border(if (selected) 2.dp else 0.dp, if (selected) Pal.ink else Color.Transparent, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
    )
}

/** Write a backup through the model and share the resulting file. */
internal suspend fun backupAndShare(model: AdminModel, context: Context) {
    val url = model.backup()
    // Nothing is shared when backup returns null.
    if (url != null) {
        // shareFile is given a generic binary MIME type along with the title string.
        shareFile(context, url, "application/octet-stream", "Back up EagleCrew")
    }
}

/** Restore from the document at [uri]. */
internal suspend fun restoreFromUri(model: AdminModel, uri: Uri, context: Context) {
    // The context only supplies the content resolver for reading the document.
    model.restoreFrom(uri, context.contentResolver)
}

/** Purge the escrow through the model. */
internal suspend fun purgeEscrowOnly(model: AdminModel) {
    // Suspends until the model's purge finishes, so it must be called from a coroutine.
    model.purgeEscrow()
}

/** Run the model's delete-all action. */
internal suspend fun deleteAllRecords(model: AdminModel) {
    // Suspends until the model's delete-all finishes, so it must be called from a coroutine.
    model.deleteAll()
}

/**
 * It has a RowScope receiver so it can serve directly as a TextButton's content.
 */
@Composable
internal fun RowScope.DeleteCopiesLabel(n: Int) {
    // Singular only for exactly one; zero reads "Delete 0 copies".
    Text("Delete $n cop${if (n == 1) "y" else "ies"}", color = Pal.red)
}

/**
 * One click clears the first step's flag and sets the second's. Because AdminConfirm draws nothing
 * while its flag is false, only the second dialog is shown afterwards.
 */
@Composable
internal fun dataSectionDeleteButton(
    showDelete: MutableState<Boolean>,
    showDelete2: MutableState<Boolean>,
    label: @Composable RowScope.() -> Unit
) {
    TextButton(
        onClick = {
            showDelete.value = false
            showDelete2.value = true
        },
        content = label
    )
}
