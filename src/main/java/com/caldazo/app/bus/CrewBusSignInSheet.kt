/*
 * Shows a full-window sign-in dialog whenever the bus model's sign-in state is asking for
 * credentials, and passes the typed ID and password back to that state through answer. Each host
 * composable puts an id into the shared signIn.hosts list while it is composed, and only the host
 * at the head of that list draws the sheet, so several hosts never stack dialogs. The sheet fills
 * its ID from settings and keeps the password only in composition state. Both buttons clear that
 * state before calling answer.
 */
package com.caldazo.app.bus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldazo.app.FontScale
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.app.eagleSwitchColors

/**
 * Each host takes the next value once, inside remember, so its id stays fixed across
 * recompositions and differs from every other host's.
 */
private var nextHostId = 0

/**
 * Takes no space and, while the model is asking for a password, presents the
 * credential sheet over the whole window.
 * Several such hosts can exist at once; only the first registered one shows.
 */
@Composable
fun CrewBusSignInHost(model: CrewBusModel = rememberCrewBus()) {
    val signIn = model.signIn
    val hostId = remember { nextHostId++ }
    // Keyed on signIn, so if the model hands out a new sign-in object the id is removed from the
    // old list and added to the new one.
    DisposableEffect(signIn) {
        signIn.hosts.add(hostId)
        onDispose { signIn.hosts.remove(hostId) }
    }

    if (!signIn.isAsking) return
    // With hosts 0 and 1 registered, host 0 shows the sheet and host 1 draws nothing until host 0
    // leaves composition and its onDispose removes it.
    if (signIn.hosts.firstOrNull() != hostId) return

    CrewBusSignInSheet(model)
}

@Composable
private fun CrewBusSignInSheet(model: CrewBusModel) {
    val signIn = model.signIn
    val settings = LocalSettings.current

    // An empty remembered ID falls back to settings.companyID; once signIn() has stored a
    // non-empty ID, that stored value wins.
    var loginId by remember {
        val remembered = settings.getString("bus.loginID")
        mutableStateOf(if (remembered.isEmpty()) settings.companyID else remembered)
    }
    // Starts empty each time the sheet enters composition, so a password is never prefilled here.
    var password by remember { mutableStateOf("") }
    var rememberPassword by remember {
        mutableStateOf(settings.getBoolean("bus.rememberPassword"))
    }

    // Tells the model the sheet is up.
    LaunchedEffect(Unit) { signIn.sheetAppeared() }

    // Passing null to answer is how a declined prompt is reported, whether from the button or from
    // dismissing the dialog.
    fun cancel() {
        password = ""
        signIn.answer(null)
    }

    // The login ID is stored even if the server later rejects it. The password is copied out and
    // the field cleared before answer, so the sent value does not stay in the sheet's state.
    fun signIn() {
        settings.putString("bus.loginID", loginId)
        val p = password
        password = ""
        signIn.answer(BusAnswer(BusCredential(loginId, p), save = rememberPassword))
    }

    // Taps outside do nothing. A dismiss request, such as the back gesture, goes through cancel().
    // usePlatformDefaultWidth = false lets the card span the window minus its padding.
    Dialog(
        onDismissRequest = { cancel() },
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = Space.l)
                .fillMaxWidth()
                .cardOutline(radius = Radius.lg)
                .padding(vertical = Space.l),
            verticalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            Text(
                "Bus timetable sign-in",
                modifier = Modifier.padding(horizontal = Space.l),
                color = Pal.ink,
                style = TextToken.sans(17f, FontWeight.SemiBold).style,
            )

            HorizontalDivider(color = Pal.hairline)

            BusFieldRow("ID", loginId, { loginId = it }, "ID")
            HorizontalDivider(color = Pal.hairline)
            BusFieldRow("Password", password, { password = it }, "Password", secret = true)
            HorizontalDivider(color = Pal.hairline)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Save password on this phone", modifier = Modifier.weight(1f), color = Pal.ink, style = FontScale.body.style)
                // The preference is written on every toggle, so the choice persists even if the
                // user then cancels.
                Switch(
                    checked = rememberPassword,
                    onCheckedChange = {
                        rememberPassword = it
                        settings.putBoolean("bus.rememberPassword", it)
                    },
                    colors = eagleSwitchColors(),
                )
            }

            Column(
                modifier = Modifier.padding(horizontal = Space.l),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The red message appears only after an earlier rejection. forgotSaved picks the
                // wording for a stored password that was rejected and dropped.
                if (signIn.failedBefore) {
                    Text(
                        if (signIn.forgotSaved) "The bus server did not accept the saved password, so it has been forgotten."
                        else "The bus server did not accept that ID and password.",
                        color = Pal.red,
                        style = FontScale.caption.style,
                    )
                }
                Text(
                    "The same sign-in the Bus Timetable asks for in a browser. The password is sent only to timetable-server.example.",
                    color = Pal.muted,
                    style = FontScale.caption.style,
                )
                // This text follows the switch live, so it always describes what the next sign-in
                // will do.
                Text(
                    if (rememberPassword)
                        "Saved on this phone, in its secure storage, once the server accepts it: the app then signs in by itself, and asks again only if the server rejects the password."
                    else
                        "Not saved: you type it again after the app closes.",
                    color = Pal.muted,
                    style = FontScale.caption.style,
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.l),
                horizontalArrangement = Arrangement.spacedBy(Space.s, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                BusButton("Cancel", onClick = ::cancel)
                // Enabled only when both fields are non-empty. A prefilled ID with an empty
                // password keeps it disabled.
                BusButton("Sign in", onClick = ::signIn, filled = true, enabled = loginId.isNotEmpty() && password.isNotEmpty())
            }
        }
    }
}
