/*
 * Draws a full-screen sign-in panel in one of two modes: ID, password and a typed captcha code, or
 * a single ID field with an auto-open switch. All input and status lives in remembered
 * MutableState values that the composable hands to two private helpers. loadCaptcha fetches and
 * decodes a captcha picture with retries, and attemptSubmit runs the supplied submit callback and,
 * after a failed captcha-mode attempt, starts a fresh picture load. The captchaLoading flag,
 * shared by every load trigger, lets only one load run at a time. While the panel is composed,
 * autofill is switched off for the hosting view and its children, and the saved setting is put
 * back on dispose.
 */
package com.caldazo.app.import_

import android.graphics.BitmapFactory
import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.SectionLabel
import com.caldazo.app.ScreenBackground
import com.caldazo.app.cardOutline
import com.caldazo.app.eagleSwitchColors
import com.caldazo.core.CaptchaImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Native sign-in panel shown over the original login page.
 *
 *  - Captcha mode: ID, password and the code the student reads from a fetched
 *    captcha picture.
 *  - ID-only mode: a single ID field plus a switch for opening the IDExpert app
 *    automatically; no captcha.
 *
 * [pullCaptcha]/[refreshCaptcha] return the data the captcha picture is decoded
 * from; [submit] tries a sign-in with ID, password and code; [showOriginal]
 * reveals the original page.
 */
@Composable
fun LoginOverlayView(
    initialID: String,
    idOnly: Boolean,
    ideAutoOpen: Boolean,
    onIdeAutoOpenChange: (Boolean) -> Unit,
    pullCaptcha: suspend () -> String,
    refreshCaptcha: suspend () -> String,
    submit: suspend (String, String, String) -> LoginSubmitOutcome,
    showOriginal: () -> Unit,
) {
    // Seeded once from initialID; remember has no key, so a later initialID value does not
    // overwrite what the user has typed.
    val id = remember { mutableStateOf(initialID) }
    // The password starts empty on every new composition and is never pre-filled.
    val pw = remember { mutableStateOf("") }
    // Holds at most 5 digits, because the code field's onValueChange filters and truncates before
    // storing.
    val captcha = remember { mutableStateOf("") }
    // the fetched picture the student types the code from
    val captchaBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    // Null means no message; attemptSubmit clears it when an attempt starts and sets it from a
    // Failed outcome.
    val errorText = remember { mutableStateOf<String?>(null) }
    // Drives the button label and spinner, and blocks canSubmit, so a second tap cannot start an
    // overlapping submit.
    val submitting = remember { mutableStateOf(false) }
    // Guard shared by every caller of loadCaptcha: while true, further loads return at once and
    // the New picture button is disabled.
    val captchaLoading = remember { mutableStateOf(false) }
    // Set only after all attempts of a load fail to produce a bitmap, and reset at the start of
    // the next load.
    val captchaUnreadable = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the panel leaves composition; an in-flight load
    // then still clears captchaLoading in its finally block.
    val scope = rememberCoroutineScope()

    // Keep autofill away from this panel and everything below the view while
    // it is shown; the view's own setting comes back on dispose.
    val autoView = LocalView.current
    // Keyed on the view, so a different hosting view gets its own setting restored and this one
    // re-applied.
    DisposableEffect(autoView) {
        // Captured before overwriting so onDispose can restore the exact prior value rather than a
        // default.
        val saved = autoView.importantForAutofill
        // Marks the view and all its descendants as not important for autofill, so the text fields
        // below are not offered autofill.
        autoView.importantForAutofill =
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        onDispose { autoView.importantForAutofill = saved }
    }

    // both modes need the ID; the captcha path additionally needs a
    // non-empty password + a non-empty captcha code
    val canSubmit =
        !submitting.value &&
            id.value.isNotEmpty() &&
            (idOnly || (pw.value.isNotEmpty() && captcha.value.isNotEmpty()))

    // captcha mode: load a picture right away
    LaunchedEffect(idOnly) {
        // Runs on first composition and again whenever idOnly changes; in ID-only mode no picture
        // is fetched.
        if (!idOnly) {
            // afterFailure is left false, so the first attempt uses pullCaptcha and any typed code
            // is kept.
            loadCaptcha(refreshCaptcha, pullCaptcha, captchaLoading, captchaUnreadable, captcha, captchaBitmap)
        }
    }

    // The Column scrolls and applies imePadding so the fields and the Sign in button stay
    // reachable when the keyboard is open.
    ScreenBackground {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Space.l, vertical = Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.l),
            horizontalAlignment = Alignment.Start,
        ) {
            // ---- header ----
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(Space.xs),
            ) {
                // Fixed title in a 22-point bold sans style; it reads the same in both modes.
                Text(
                    text = "evaeagle sign-in",
                    style = TextToken.sans(22f, FontWeight.Bold).style,
                    color = Pal.ink,
                )
                // Instruction text follows idOnly, so it switches together with the fields below.
                Text(
                    text =
                        if (idOnly) {
                            "Enter your ID, then approve the sign-in in the IDExpert app."
                        } else {
                            "Read the code in the picture and type it below. The app fills in the rest and signs you in."
                        },
                    style = FontScale.caption.style,
                    color = Pal.muted,
                )
            }

            // ---- the fields ----
            Column(
                modifier = Modifier.fillMaxWidth().cardOutline(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // Shown in both modes; capital-letter keyboard and monospace text suit the
                // letter-plus-digits ID format of the placeholder.
                FieldRow(
                    label = "evaeagle ID",
                    value = id.value,
                    onValueChange = { id.value = it },
                    placeholder = "I75193",
                    monospace = true,
                    capitalization = KeyboardCapitalization.Characters,
                )
                // The password row and its divider exist only in captcha mode, and canSubmit
                // ignores the password in ID-only mode.
                if (!idOnly) {
                    // A 1 dp hairline divider, inset 14 dp on the start side to line up with the
                    // row padding.
                    Box(
                        modifier =
                            Modifier.padding(start = 14.dp)
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(Pal.hairline),
                    )
                    // PasswordVisualTransformation masks only what is drawn; pw.value still holds
                    // the plain text passed to submit.
                    FieldRow(
                        label = "Password",
                        value = pw.value,
                        onValueChange = { pw.value = it },
                        placeholder = "••••••",
                        keyboardType = KeyboardType.Password,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            }

            // ID-only mode swaps the whole captcha section for the auto-open switch and its
            // explanation.
            if (idOnly) {
                // switch for opening the IDExpert app automatically
                Column(
                    verticalArrangement = Arrangement.spacedBy(Space.xs),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // weight(1f) on the label pushes the Switch to the end of the outlined row.
                    Row(
                        modifier =
                            Modifier.fillMaxWidth()
                                .cardOutline()
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The label takes all remaining width so the switch keeps its natural
                        // size.
                        Text(
                            text = "Open IDExpert for me",
                            style = FontScale.body.style,
                            color = Pal.ink,
                            modifier = Modifier.weight(1f),
                        )
                        // The switch reflects the ideAutoOpen parameter, not local state, so it
                        // only moves once the caller passes the new value back in.
                        Switch(
                            checked = ideAutoOpen,
                            onCheckedChange = onIdeAutoOpenChange,
                            colors = eagleSwitchColors(),
                        )
                    }
                    // The caption text follows the current switch value, describing either the
                    // automatic or the manual steps.
                    Text(
                        text =
                            if (ideAutoOpen) {
                                "On: the app taps LOGIN on the IDExpert page and opens the IDExpert app. Turn it off if the sign-in gets stuck."
                            } else {
                                "Off: you tap LOGIN, then \u201cor Click Me\u201d, on the IDExpert page yourself."
                            },
                        style = FontScale.caption.style,
                        color = Pal.muted,
                        modifier = Modifier.padding(horizontal = Space.xs),
                    )
                }
            } else {
                // ---- captcha: the picture to READ + a field to TYPE the code ----
                Column(
                    verticalArrangement = Arrangement.spacedBy(Space.s),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Section heading for the captcha picture, its refresh control and the code
                    // field.
                    SectionLabel("Captcha")
                    // Puts the picture box and the New picture button side by side.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Space.m),
                    ) {
                        // The fetched picture; tap it to load another one.
                        val frame = 9f
                        // Fixed 160 by 60 dp frame with a white background, so a transparent or
                        // partly drawn picture still shows on a light ground.
                        Box(
                            modifier =
                                Modifier
                                    .size(width = 160.dp, height = 60.dp)
                                    .widthIn(max = 200.dp)
                                    .clip(RoundedCornerShape(frame.dp))
                                    .background(Color.White)
                                    .border(
                                        1.dp,
                                        Pal.hairline,
                                        RoundedCornerShape(frame.dp),
                                    )
                                    .semantics {
                                        // Screen readers announce the tap action, because the
                                        // Image inside has a null description.
                                        contentDescription = "Captcha image, tap for a new one"
                                    }
                                    .clickable {
                                        // Runs in the composition scope; if a load is already in
                                        // progress, loadCaptcha returns without doing anything.
                                        scope.launch {
                                            // an unreadable picture is left to "New picture"
                                            if (!captchaUnreadable.value) {
                                                // Passing afterFailure = true clears the typed code
                                                // and starts with refreshCaptcha, just like the New
                                                // picture button.
                                                loadCaptcha(
                                                    refreshCaptcha,
                                                    pullCaptcha,
                                                    captchaLoading,
                                                    captchaUnreadable,
                                                    captcha,
                                                    captchaBitmap,
                                                    afterFailure = true,
                                                )
                                            }
                                        }
                                    },
                            contentAlignment = Alignment.Center,
                        ) {
                            // captchaBitmap is only ever replaced, never cleared, so the previous
                            // picture stays visible while a new one loads or after a later load
                            // fails.
                            val bitmap = captchaBitmap.value
                            // Branch order matters: a picture wins, otherwise spinner versus error
                            // depends on captchaUnreadable. A box with no picture yet shows the
                            // spinner, and after every attempt of a load fails it shows the error
                            // text.
                            when {
                                // ContentScale.Fit keeps the picture's aspect ratio inside the 160
                                // by 60 frame.
                                bitmap != null ->
                                    Image(
                                        bitmap = bitmap,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit,
                                    )
                                // still loading
                                !captchaUnreadable.value ->
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        strokeWidth = 2.dp,
                                        color = Pal.muted,
                                    )
                                // every attempt failed
                                else ->
                                    Text(
                                        text = "Picture didn\u2019t load. Tap New picture.",
                                        style = FontScale.caption.style,
                                        color = Pal.muted,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.padding(horizontal = Space.xs),
                                    )
                            }
                        }
                        // Stays usable when the picture is unreadable, which is the case the
                        // picture's own tap handler skips.
                        QuietButton(
                            text = "New picture",
                            onClick = {
                                scope.launch {
                                    // Same call as the picture tap, so both entry points share the
                                    // captchaLoading guard.
                                    loadCaptcha(
                                        refreshCaptcha,
                                        pullCaptcha,
                                        captchaLoading,
                                        captchaUnreadable,
                                        captcha,
                                        captchaBitmap,
                                        afterFailure = true,
                                    )
                                }
                            },
                            enabled = !captchaLoading.value,
                        ) {
                            // Leading 14 dp refresh icon; the button text already describes the
                            // action, so the icon has no description.
                            Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                    // The filter plus take(5) turns pasted or typed "12a345678" into "12345":
                    // letters are dropped, then only the first five digits are kept.
                    BasicTextField(
                        value = captcha.value,
                        onValueChange = { raw ->
                            captcha.value = raw.filter { it.isDigit() }.take(5)
                        },
                        textStyle = TextToken.mono(17f).style.copy(color = Pal.ink),
                        singleLine = true,
                        keyboardOptions =
                            KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                autoCorrectEnabled = false,
                            ),
                        cursorBrush = SolidColor(Pal.blue),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder sits under the inner field and disappears as
                                // soon as a digit is stored.
                                if (captcha.value.isEmpty()) {
                                    // Uses the same 17-point mono style as the input so the
                                    // placeholder and the typed code line up.
                                    Text(
                                        text = "Code",
                                        style = TextToken.mono(17f).style,
                                        color = Pal.faint,
                                    )
                                }
                                // BasicTextField draws its text and cursor only through this call,
                                // so decorationBox must keep it.
                                inner()
                            }
                        },
                        modifier =
                            Modifier.fillMaxWidth()
                                .cardOutline()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                }
            }

            // Shows the last failure message in red until the next attempt clears it.
            errorText.value?.let { message ->
                Text(
                    text = message,
                    style = FontScale.caption.style,
                    color = Pal.red,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // ---- sign in ----
            ProminentButton(
                text = if (submitting.value) "Signing in…" else "Sign in",
                onClick = {
                    attemptSubmit(
                        scope = scope,
                        submit = submit,
                        idOnly = idOnly,
                        submitting = submitting,
                        errorText = errorText,
                        id = id,
                        pw = pw,
                        captcha = captcha,
                        refreshCaptcha = refreshCaptcha,
                        pullCaptcha = pullCaptcha,
                        captchaLoading = captchaLoading,
                        captchaUnreadable = captchaUnreadable,
                        captchaBitmap = captchaBitmap,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                if (submitting.value) {
                    {
                        // Passed to the button only while submitting, next to the "Signing in…"
                        // label.
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                } else {
                    // With no submit in progress the button gets no indicator content.
                    null
                },
            )
            // clickable sits before padding, so the 10 dp vertical padding is part of the tap
            // area.
            Text(
                text = "Show original page",
                style = FontScale.body.style,
                color = Pal.muted,
                textAlign = TextAlign.Center,
                modifier =
                    Modifier.fillMaxWidth()
                        .clickable { showOriginal() }
                        .padding(vertical = 10.dp),
            )
            // Footer hint whose wording follows idOnly and mentions the captcha only in captcha
            // mode.
            Text(
                text =
                    if (idOnly) "If sign-in keeps failing, open the original page and log in there — nothing leaves this device."
                    else "If sign-in keeps failing, open the original page and log in there. You still solve the captcha either way — nothing leaves this device.",
                style = FontScale.caption.style,
                color = Pal.muted,
            )
        }
    }
}

/**
 * One labeled field row: label on the left, value right-aligned with a
 * placeholder while empty.
 */
@Composable
private fun FieldRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    monospace: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // Monospace is used for the ID row only; both styles share the 13-point size so rows stay the
    // same height.
    val style = if (monospace) TextToken.mono(13f).style else TextToken.sans(13f).style
    // The label keeps its natural width, and the field after it takes the rest of the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is drawn outside the text field, so tapping it does not focus the field.
        Text(
            text = label,
            style = FontScale.body.style,
            color = Pal.muted,
        )
        // weight(1f) plus end alignment right-aligns the value in whatever width the label leaves.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = style.copy(color = Pal.ink, textAlign = TextAlign.End),
            keyboardOptions =
                KeyboardOptions(
                    capitalization = capitalization,
                    autoCorrectEnabled = false,
                    keyboardType = keyboardType,
                ),
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(Pal.blue),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // Tests the raw value, so a masked password row hides its placeholder once any
                    // character is entered.
                    if (value.isEmpty()) {
                        // Reuses the field's style and end alignment so the placeholder sits where
                        // the typed text will appear.
                        Text(
                            text = placeholder,
                            style = style,
                            color = Pal.faint,
                            textAlign = TextAlign.End,
                        )
                    }
                    // BasicTextField requires decorationBox to call this, or nothing typed would
                    // be drawn.
                    inner()
                }
            },
            modifier = Modifier.weight(1f).padding(start = Space.m),
        )
    }
}

/**
 * Loads a captcha picture: up to 8 attempts, 300 ms apart, until one decodes.
 * After a failed sign-in ([afterFailure]) the typed code is cleared and the
 * first attempt uses [refreshCaptcha]; all other attempts use [pullCaptcha].
 * Does nothing while a load is already running.
 */
private suspend fun loadCaptcha(
    refreshCaptcha: suspend () -> String,
    pullCaptcha: suspend () -> String,
    captchaLoading: androidx.compose.runtime.MutableState<Boolean>,
    captchaUnreadable: androidx.compose.runtime.MutableState<Boolean>,
    captcha: androidx.compose.runtime.MutableState<String>,
    captchaBitmap: androidx.compose.runtime.MutableState<androidx.compose.ui.graphics.ImageBitmap?>,
    afterFailure: Boolean = false,
) {
    // Repeated taps, the initial LaunchedEffect and a failed submit can all reach this point; only
    // the first one runs.
    if (captchaLoading.value) return  // a load is already running
    // Set before the try so the finally block always pairs with it, including on cancellation or a
    // thrown fetch.
    captchaLoading.value = true
    try {
        // Reset first so the picture box shows the spinner, not the error text, while this load
        // runs, provided no picture has loaded yet.
        captchaUnreadable.value = false
        // Clears the code for the picture that is about to be replaced; a plain first load keeps
        // whatever was typed.
        if (afterFailure) captcha.value = ""
        // Worst case is 8 fetches with a 300 ms wait after each miss, about 2.4 s of waiting plus
        // the fetch times.
        repeat(8) { attempt ->
            val round =
                if (afterFailure && attempt == 0) {
                    // Only the first attempt after a failure asks for a new round; retries read
                    // with pullCaptcha instead.
                    refreshCaptcha()
                } else {
                    // Used for the initial load and for every retry.
                    pullCaptcha()
                }
            // A null result counts as a failed attempt, the same as bytes that will not decode.
            val bytes = CaptchaImage.pngData(round)
            // BitmapFactory.decodeByteArray returns null for data it cannot decode, which sends
            // this attempt to the retry delay.
            val bitmap =
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
            if (bitmap != null) {
                // Replaces the shown picture only on a successful decode, so a failed load leaves
                // any earlier picture in place.
                captchaBitmap.value = bitmap
                // repeat is inline, so this returns from loadCaptcha itself, skipping the
                // unreadable flag while finally still clears captchaLoading.
                return
            }
            // The wait happens only after a miss, including after the eighth, before the
            // unreadable flag is set.
            delay(300L)  // no picture yet: try again
        }
        // Reached only when all 8 attempts gave no bitmap; the picture box then shows the error
        // text if no earlier picture exists.
        captchaUnreadable.value = true
    } finally {
        // Always runs, so the New picture button is enabled again after success, exhaustion or
        // cancellation.
        captchaLoading.value = false
    }
}

/**
 * Starts one sign-in attempt in the composition scope, sets the submitting and error state around
 * the submit call, and on a Failed outcome shows the message and clears the code; in captcha mode
 * it then loads a new picture.
 */
private fun attemptSubmit(
    scope: CoroutineScope,
    submit: suspend (String, String, String) -> LoginSubmitOutcome,
    idOnly: Boolean,
    submitting: androidx.compose.runtime.MutableState<Boolean>,
    errorText: androidx.compose.runtime.MutableState<String?>,
    id: androidx.compose.runtime.MutableState<String>,
    pw: androidx.compose.runtime.MutableState<String>,
    captcha: androidx.compose.runtime.MutableState<String>,
    refreshCaptcha: suspend () -> String,
    pullCaptcha: suspend () -> String,
    captchaLoading: androidx.compose.runtime.MutableState<Boolean>,
    captchaUnreadable: androidx.compose.runtime.MutableState<Boolean>,
    captchaBitmap: androidx.compose.runtime.MutableState<androidx.compose.ui.graphics.ImageBitmap?>,
) {
    // Returns right away; the button's enabled state is the only thing that keeps a second attempt
    // from starting while this one runs.
    scope.launch {
        // Set before the suspend call so the button switches to "Signing in…" and turns disabled
        // at once.
        submitting.value = true
        // Removes the previous failure message while the new attempt is running.
        errorText.value = null
        // All three fields are always passed; in ID-only mode the password and code fields are
        // hidden, so pw and captcha hold whatever they last held, normally empty.
        val outcome = submit(id.value, pw.value, captcha.value)
        // Cleared before the outcome is handled, so the button is usable again even while a fresh
        // captcha loads after a failure.
        submitting.value = false
        // Both outcome types are handled: a Failed outcome updates the panel, and any other
        // outcome leaves it as it is.
        when (outcome) {
            // No panel state changes on success.
            LoginSubmitOutcome.Success ->
                Unit
            is LoginSubmitOutcome.Failed -> {
                // Displayed by the red caption above the Sign in button.
                errorText.value = outcome.message
                // Cleared in both modes; in captcha mode loadCaptcha with afterFailure clears it
                // again.
                captcha.value = ""
                // ID-only mode has no picture to replace. If a load is already running, the call
                // below returns at once and no refreshed round is requested.
                if (!idOnly) {
                    // a failed attempt needs a fresh captcha
                    loadCaptcha(
                        refreshCaptcha,
                        pullCaptcha,
                        captchaLoading,
                        captchaUnreadable,
                        captcha,
                        captchaBitmap,
                        afterFailure = true,
                    )
                }
            }
        }
    }
}

/**
 * The 16 dp refresh icon tinted Pal.ink. `Pal.ink` is a composition-time value, so it is read inside the body.
 */
internal val refreshIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Pal.ink,
        )
    }

// The 16 dp white loading indicator.
internal val progressIndicator: @Composable () -> Unit =
    {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    }
