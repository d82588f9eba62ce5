/*
 * Edits the pilot's name, base and company ID in three text fields whose states start from the
 * stored settings and are written back, trimmed, by the commit functions. Save runs the name, base
 * and company commits in that order, and leaving the composition runs them again through a dispose
 * handler. Name and base are stored at once and show "Saved" for two seconds. A changed company ID
 * only sets the confirm flag, which opens a dialog whose Change button applies the ID. The
 * composable, the commits and the dispose handler all share the status and confirm states.
 */
package com.caldazo.app.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.caldazo.app.Pal
import com.caldazo.app.SectionLabel
import com.caldazo.app.Settings
import com.caldazo.app.Space
import com.caldazo.app.bus.BusFieldRow
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Name, base and company ID. Edits are saved with Save or when the section leaves; a company
 *  change asks first. */
@Composable
internal fun IdentitySection(settings: Settings) {
    val scope = rememberCoroutineScope()
    val idName = remember { mutableStateOf(settings.pilotName) }
    val idBase = remember { mutableStateOf(settings.base) }
    val idCompany = remember { mutableStateOf(settings.companyID) }
    val status = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect runs once on entry and its dispose runs once on leaving. The
    // handler holds the same remembered states the fields write to, so it commits the latest typed
    // text.
    DisposableEffect(Unit, IdentitySectionDisposeEffect(settings, idName, scope, status, idBase, idCompany, confirm))

    SectionLabel("Identity", Modifier.padding(top = Space.l, bottom = Space.s))
    AdminCard {
        BusFieldRow("Name", idName.value, { idName.value = it }, "Your name")
        HorizontalDivider(color = Pal.hairline)
        BusFieldRow("Base", idBase.value, { idBase.value = it }, "TPE")
        HorizontalDivider(color = Pal.hairline)
        BusFieldRow("Company ID", idCompany.value, { idCompany.value = it }, "ID")
        Column(Modifier.padding(Space.m)) {
            AdminButton("Save", color = Pal.blue) {
                // Each factory returns a lambda that is called at once. Company goes last, so name
                // and base are already saved when a changed ID opens the dialog.
                identitySectionCommitNameAction(settings, idName, scope, status)()
                identitySectionCommitBaseAction(settings, idBase, scope, status)()
                identitySectionCommitCompanyAction(settings, idCompany, status, confirm)()
            }
        }
    }
    // An empty status hides the note.
    SavedNote(status.value.ifEmpty { null })

    if (confirm.value) {
        // Dismissing the dialog and pressing Cancel both put the stored ID back in the field.
        // Change applies the ID and sets "Saved" without the two-second timer, so that text stays
        // until a later status change.
        AlertDialog(
            onDismissRequest = { confirm.value = false; idCompany.value = settings.companyID },
            title = { Text("Change company ID?", color = Pal.ink) },
            text = {
                Text(
                    "Imports will read the roster of ${idCompany.value.trim().uppercase(Locale.ROOT)} instead of ${settings.companyID}.",
                    color = Pal.muted,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = false
                    identitySectionApplyCompany(settings, idCompany)
                    status.value = "Saved"
                }) { Text("Change") }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = false; idCompany.value = settings.companyID }) { Text("Cancel") }
            },
            containerColor = Pal.card,
        )
    }
}

/** Saves the trimmed name when it changed. */
internal fun identitySectionCommitName(settings: Settings, idName: MutableState<String>, scope: CoroutineScope, status: MutableState<String>) {
    val name = idName.value.trim()
    // Compares after trimming, so " Ann " against a stored "Ann" saves nothing and the field keeps
    // its spaces. An empty name is stored like any other.
    if (name == settings.pilotName) return
    settings.pilotName = name
    showSaved(scope, status)
}

/** Saves the base, trimmed and uppercased; an empty base is not saved and the field reverts. */
internal fun identitySectionCommitBase(settings: Settings, idBase: MutableState<String>, scope: CoroutineScope, status: MutableState<String>) {
    val base = idBase.value.trim().uppercase(Locale.ROOT)
    // Both cases reset the field to the stored base: with "TPE" stored, " tpe " shows as "TPE" and
    // a blank field reverts to "TPE".
    if (base.isEmpty() || base == settings.base) {
        idBase.value = settings.base
        return
    }
    settings.base = base
    // The field takes the normalised value, so " kix " is stored and shown as "KIX".
    idBase.value = base
    showSaved(scope, status)
}

/** A changed company ID asks first (through [confirm]); an empty one is refused. */
internal fun identitySectionCommitCompany(settings: Settings, idCompany: MutableState<String>, status: MutableState<String>, confirm: MutableState<Boolean>) {
    val id = idCompany.value.trim().uppercase(Locale.ROOT)
    // This error text is not "Saved", so a pending showSaved timer leaves it in place.
    if (id.isEmpty()) {
        idCompany.value = settings.companyID
        status.value = "The company ID can't be empty."
    } else if (id != settings.companyID) {
        // Only sets the flag; nothing is stored until the dialog or the dispose handler applies
        // the ID. A case-only difference such as "ab123" against "AB123" does nothing, and the
        // field keeps the lowercase text.
        confirm.value = true
    }
}

/** Applies the company ID, trimmed and uppercased; an empty ID is never applied. */
internal fun identitySectionApplyCompany(settings: Settings, idCompany: MutableState<String>) {
    val id = idCompany.value.trim().uppercase(Locale.ROOT)
    // The dispose handler can call this with a pending confirmation whatever the field holds, so
    // the empty check is repeated here.
    if (id.isEmpty()) return
    settings.companyID = id
    idCompany.value = id
}

/**
 * Sets "Saved" and clears it two seconds later, but only if no other message replaced it
 * meanwhile. A second save within those seconds starts a second timer, and the first timer clears
 * the text early.
 */
private fun showSaved(scope: CoroutineScope, status: MutableState<String>) {
    status.value = "Saved"
    scope.launch {
        delay(2_000)
        if (status.value == "Saved") status.value = ""
    }
}

/**
 * These three factories only wrap the commits in no-argument lambdas for the Save button.
 */
internal fun identitySectionCommitNameAction(settings: Settings, idName: MutableState<String>, scope: CoroutineScope, status: MutableState<String>): () -> Unit {
    return {
        identitySectionCommitName(settings, idName, scope, status)
    }
}

internal fun identitySectionCommitBaseAction(settings: Settings, idBase: MutableState<String>, scope: CoroutineScope, status: MutableState<String>): () -> Unit {
    return {
        identitySectionCommitBase(settings, idBase, scope, status)
    }
}

internal fun identitySectionCommitCompanyAction(settings: Settings, idCompany: MutableState<String>, status: MutableState<String>, confirm: MutableState<Boolean>): () -> Unit {
    return {
        identitySectionCommitCompany(settings, idCompany, status, confirm)
    }
}

/** Effect for the identity section: commits pending edits once it leaves the composition. */
class IdentitySectionDisposeEffect(
    private val settings: Settings,
    private val idName: MutableState<String>,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val idBase: MutableState<String>,
    private val idCompany: MutableState<String>,
    private val confirm: MutableState<Boolean>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Does nothing on entry; all the work happens in the returned handler's dispose.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return IdentitySectionOnDispose(settings, idName, scope, status, idBase, idCompany, confirm)
    }
}

/**
 * Commits name and base as Save does, then decides about the company ID itself instead of going
 * through the confirm flag.
 */
class IdentitySectionOnDispose(private val settings: Settings, private val idName: MutableState<String>, private val scope: CoroutineScope, private val status: MutableState<String>, private val idBase: MutableState<String>, private val idCompany: MutableState<String>, private val confirm: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        identitySectionCommitName(settings, idName, scope, status)
        identitySectionCommitBase(settings, idBase, scope, status)
        val id = idCompany.value.trim()
        val confirmed = confirm.value
        // Applies the ID when a confirmation was pending, or when the trimmed field is non-empty
        // and, uppercased, differs from the stored ID. Leaving the section therefore stores a
        // changed ID without showing the dialog: a field of "cd456" with "AB123" stored is applied
        // as "CD456".
        if ((confirmed || id.isNotEmpty()) && (confirmed || id.uppercase(Locale.ROOT) != settings.companyID)) {
            confirm.value = false
            identitySectionApplyCompany(settings, idCompany)
        }
    }
}
