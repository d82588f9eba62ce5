/*
 * Composable settings card where the user enters a sign-in ID and password. The ID is kept in
 * settings, and the password goes to the password store returned by rememberCrewBus. Local Compose
 * state mirrors what is stored: loginId starts from the saved setting, and password starts empty
 * and is cleared after every Save or Forget that writes a password. isSaved tracks whether the
 * store holds one. Save and Forget write settings and the store first, then update isSaved and
 * note, so the chip and caption follow the result.
 */
package com.caldazo.app.bus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldazo.app.Chip
import com.caldazo.app.FontScale
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.SectionLabel
import com.caldazo.app.Space
import com.caldazo.app.cardOutline

@Composable
fun CrewBusAdminSection(
    modifier: Modifier = Modifier,
) {
    val settings = LocalSettings.current
    val passwordStore = rememberCrewBus().passwordStore

    // Read once — the password itself is never shown, only whether one is
    // saved.
    var loginId by remember { mutableStateOf(settings.getString("bus.loginID")) }
    var password by remember { mutableStateOf("") }
    // Checked only on first composition; after that only the Save and Forget handlers change it.
    var isSaved by remember { mutableStateOf(passwordStore.get() != null) }
    // Null means no action has run yet, so the caption shows the standing explanation instead.
    var note by remember { mutableStateOf<String?>(null) }

    Column(modifier.fillMaxWidth()) {
        SectionLabel(
            "Crew Bus sign-in",
            Modifier.padding(start = 0.dp, top = Space.l, end = 0.dp, bottom = Space.s),
        )

        Column(Modifier.fillMaxWidth().cardOutline()) {
            // When companyID is empty the ID field's placeholder falls back to the literal "ID".
            val companyID = settings.companyID
            BusFieldRow(
                label = "ID",
                value = loginId,
                onChange = { loginId = it },
                placeholder = companyID.ifEmpty { "ID" },
            )
            HorizontalDivider(color = Pal.hairline)
            BusFieldRow(
                label = "Password",
                value = password,
                onChange = { password = it },
                placeholder = if (isSaved) "Saved — type to replace" else "Not saved",
                secret = true,
            )
            HorizontalDivider(color = Pal.hairline)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s),
            ) {
                Chip(
                    text = if (isSaved) "Saved" else "Not saved",
                    color = if (isSaved) Pal.green else Pal.muted,
                    background = if (isSaved) Pal.greenBG else Pal.segbg,
                )
                Spacer(Modifier.weight(1f))
                // Clears the store and the bus.rememberPassword flag together so they agree, and
                // can only be tapped while isSaved is true.
                BusButton("Forget", {
                    passwordStore.delete()
                    settings.putBoolean("bus.rememberPassword", false)
                    isSaved = false
                    password = ""
                    note = "Forgotten. The app will ask for the password again."
                }, danger = true, enabled = isSaved)
                // Enabled when a password is typed or the trimmed ID differs from the stored one;
                // stored "ab" with field "ab " counts as unchanged. The trimmed ID is written
                // every time. A password is written only if typed, and the store's result sets
                // both isSaved and bus.rememberPassword, so a failed save leaves both false.
                BusButton("Save", {
                    settings.putString("bus.loginID", loginId.trim())
                    if (password.isEmpty()) {
                        note = "Saved"
                    } else {
                        isSaved = passwordStore.save(password)
                        settings.putBoolean("bus.rememberPassword", isSaved)
                        password = ""
                        note = if (isSaved) "Saved" else "Could not save on this phone."
                    }
                }, enabled = password.isNotEmpty() || loginId.trim() != settings.getString("bus.loginID"))
            }
        }

        // Green only when note is exactly "Saved"; the Forget and failure messages stay muted.
        Text(
            note ?: (
                "With a saved password the Crew Bus screens sign in by themselves. It stays on this phone, " +
                "in its secure storage, and goes only to the bus server (bus-server.example). " +
                "If the server rejects it, the app forgets it and asks you."
                ),
            modifier = Modifier.padding(start = Space.xs, top = Space.xs, end = Space.xs, bottom = 0.dp),
            color = if (note == "Saved") Pal.green else Pal.muted,
            style = FontScale.caption.style,
        )
    }
}
