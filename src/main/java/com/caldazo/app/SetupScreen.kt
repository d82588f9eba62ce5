/*
 * Shows a first-run form that collects a Company ID, with a short privacy note and a Continue
 * button. The typed ID lives in local Compose state until it is saved into the shared Settings.
 * Saving can be triggered from the keyboard's Done action or from the button, and both go through
 * the same guarded save function. Pilot name and base are never edited here; they are read from
 * Settings only to decide whether setup can start.
 */
package com.caldazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldazo.core.PilotSetup
import androidx.compose.foundation.layout.RowScope

// First-run screen: asks for the Company ID and shows the privacy note.
// Pilot name and base are taken from the current settings.
@Composable
fun SetupScreen(settings: Settings) {
    // Seeded from Settings once, because remember has no key; a later change to settings.companyID
    // will not reset this field while the screen stays composed. Edits stay local until save()
    // writes them back.
    var companyID by remember { mutableStateOf(settings.companyID) }
    // Recomputed on every recomposition from the raw, untrimmed text plus the stored pilot name
    // and base. The Continue button's enabled state and save()'s guard both read this one value,
    // so they always agree.
    val canStart = PilotSetup(companyID, settings.pilotName, settings.base).isComplete

    // Reached from two places, the IME Done action and the Continue button. The early return
    // matters because the keyboard action ignores the button's disabled state.
    fun save() {
        if (!canStart) return
        // The stored ID is normalized, so typing " ab12 " saves "AB12". The on-screen field still
        // shows what was typed.
        settings.companyID = companyID.trim().uppercase()
        // Fills a default base only when none is set, so an existing base is never overwritten.
        if (settings.base.isBlank()) settings.base = "TPE"
    }

    ScreenBackground {
        // Window-inset padding comes before verticalScroll, which keeps the scroll viewport clear
        // of the system bars. The horizontal and bottom padding come after it, so they apply
        // inside the scrolled content and the 30dp gap appears below the last item.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(Modifier.padding(top = Space.xl), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .background(Pal.card, RoundedCornerShape(Radius.lg)),
                    contentAlignment = Alignment.Center,
                ) {
                    EagleMark(color = Pal.ink, modifier = Modifier.size(30.dp))
                }
                Text(
                    "EagleCrew",
                    modifier = Modifier.padding(top = 14.dp),
                    color = Pal.ink,
                    style = TextToken.sans(24f, FontWeight.Bold).style,
                )
                Text(
                    "Your EVA schedule, on your phone and calendar.",
                    modifier = Modifier.padding(top = 3.dp),
                    color = Pal.muted,
                    textAlign = TextAlign.Center,
                    style = FontScale.body.style,
                )
            }
            SectionLabel("Pilot", modifier = Modifier.padding(top = Space.xl, bottom = Space.s))
            Row(
                Modifier
                    .fillMaxWidth()
                    .cardOutline(radius = 14.dp)
                    .padding(horizontal = 15.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Company ID",
                    color = Pal.muted,
                    style = TextToken.sans(14f).style,
                    modifier = Modifier.width(108.dp),
                )
                // The field stores exactly what is typed. The Characters capitalization is only a
                // keyboard hint, and the uppercase rule is applied for real in save().
                BasicTextField(
                    value = companyID,
                    onValueChange = { companyID = it },
                    singleLine = true,
                    textStyle = TextToken.mono(15f).style.copy(color = Pal.ink, textAlign = TextAlign.End),
                    cursorBrush = SolidColor(Pal.blue),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    modifier = Modifier.weight(1f),
                    decorationBox = { field ->
                        Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.fillMaxWidth()) {
                            // The placeholder is hidden as soon as the text is non-empty, even if
                            // it is only spaces. It is drawn before field(), so the field sits on
                            // top, and both are end-aligned so the hint lines up where the typed
                            // text will appear.
                            if (companyID.isEmpty()) {
                                Text(
                                    "required",
                                    color = Pal.faint,
                                    style = TextToken.sans(15f).style,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.End,
                                )
                            }
                            field()
                        }
                    },
                )
            }
            Row(
                modifier = Modifier
                    .padding(top = Space.l)
                    .fillMaxWidth()
                    .cardOutline(Pal.card2)
                    .padding(13.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null content description marks the icon as decorative, so accessibility
                // services skip it and read only the text beside it.
                Icon(
                    Icons.Filled.Lock,
                    null,
                    Modifier.size(15.dp),
                    tint = Pal.green,
                )
                Text(
                    "Your evaeagle password is never stored — you approve each sign-in " +
                        "in the IDExpert app. EagleCrew reads only your own rendered " +
                        "evaeagle pages; your data stays on this phone.",
                    color = Pal.muted,
                    style = TextToken.sans(12f).style.copy(lineHeight = 16.sp),
                )
            }
            // Passes the local save() as a function reference. Because enabled is tied to
            // canStart, tapping does nothing until setup is complete.
            Button(
                onClick = ::save,
                enabled = canStart,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Pal.blueSolid,
                    contentColor = Color.White,
                    disabledContainerColor = Pal.faint.copy(alpha = 0.5f),
                    disabledContentColor = Pal.muted,
                ),
                contentPadding = PaddingValues(horizontal = 36.dp, vertical = 12.dp),
                modifier = Modifier.padding(top = Space.xl),
            ) { Text("Continue") }
            // Static caption with no action attached.
            Text(
                "Next: import your schedule from evaeagle.",
                modifier = Modifier.padding(top = Space.m),
                color = Pal.muted,
                style = FontScale.caption.style,
            )
        }
    }
}

/**
 * Composable-lambda singleton of the setup screen: the save button label.
 */
val saveButtonLabel: @Composable (RowScope.() -> Unit) =
    { Text("Save", style = TextToken.sans(16f, FontWeight.SemiBold).style) }
