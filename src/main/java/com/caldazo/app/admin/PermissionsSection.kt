/*
 * Shows whether calendar access is granted and offers one action to get it: a system permission
 * request first, then the app's settings page once a request has come back without access. Two
 * state flags drive the UI: calendarOn is read from hasCalendarAccess at first composition, after
 * each request result and on resume, while denied changes only when a request returns. The chip
 * and the button are both chosen from these two flags, and the button row is hidden whenever
 * access is on.
 */
package com.caldazo.app.admin

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.caldazo.app.Chip
import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.SectionLabel
import com.caldazo.app.Space
import com.caldazo.app.export.calendarPermissions
import com.caldazo.app.export.hasCalendarAccess

/** Calendar permission status + request. The status is re-checked on every
 *  RESUME, so it updates whether the system prompt's result callback fires or not. */
@Composable
internal fun PermissionsSection() {
    val ctx = LocalContext.current
    // remember keeps this value across recompositions, so it would go stale if the user changes
    // access elsewhere; the resume observer below refreshes it.
    var calendarOn by remember { mutableStateOf(hasCalendarAccess(ctx)) }
    var denied by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The per-permission result map is ignored, and access is read again through
        // hasCalendarAccess instead.
        calendarOn = hasCalendarAccess(ctx)
        denied = !calendarOn
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a new owner gets a fresh observer, and onDispose removes it so it
    // does not outlive the section.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) calendarOn = hasCalendarAccess(ctx)
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    SectionLabel("Permissions", Modifier.padding(top = Space.l, bottom = Space.s))
    AdminCard {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Calendar", color = Pal.ink, style = FontScale.body.style, modifier = Modifier.weight(1f))
            when {
                // calendarOn is tested before denied because denied can stay true after access is
                // granted in Settings, since the resume observer updates only calendarOn.
                calendarOn -> Chip("Granted", Pal.green, Pal.greenBG)
                denied     -> Chip("Denied",   Pal.red,   Pal.redBG)
                else       -> Chip("Not asked", Pal.muted, Pal.segbg)
            }
        }
        if (!calendarOn) {
            AdminDivider()
            // After a refused request, the button opens the app's system details screen instead of
            // launching the request again.
            if (denied) {
                AdminButton(
                    "Open Settings",
                    Modifier.padding(14.dp),
                    color = Pal.blue,
                    onClick = {
                        ctx.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + ctx.packageName),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                )
            } else {
                // The launch passes calendarPermissions to the multiple-permissions contract, and
                // its callback above sets both flags.
                AdminButton(
                    "Allow calendar access",
                    Modifier.padding(14.dp),
                    color = Pal.blue,
                    onClick = { launcher.launch(calendarPermissions) },
                )
            }
        }
    }
}
