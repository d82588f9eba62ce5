/*
 * Renders one alert dialog whose title, body and buttons all follow the step passed in, so the
 * caller moves it from asking to sending to a result just by changing step. The dialog never
 * changes step itself; its buttons only call onConfirm or onDismiss. Confirmed and Failed are
 * matched with is because they carry text (said, why), while Asking and Sending are compared as
 * single values.
 */
package com.caldazo.app.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.core.ConfirmDutyPage

/** Asks to confirm [duty] on the portal, then shows the sending, confirmed or failed step. */
@Composable
internal fun ConfirmDutyDialog(duty: ConfirmDutyPage, step: ConfirmDutyModel.Step, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The route line joins the flight, date, departure and arrival, for example "XX1 · date · DEP
    // → ARR".
    val route = "${duty.flight} · ${duty.date} · ${duty.departure} → ${duty.arrival}"
    // While the step is Sending, back presses and outside taps are ignored, so the dialog stays up
    // until the step moves on.
    AlertDialog(
        onDismissRequest = { if (step != ConfirmDutyModel.Step.Sending) onDismiss() },
        title = {
            Text(
                when (step) {
                    ConfirmDutyModel.Step.Asking -> "Confirm your duty?"
                    ConfirmDutyModel.Step.Sending -> "Confirming…"
                    is ConfirmDutyModel.Step.Confirmed -> "Duty confirmed"
                    is ConfirmDutyModel.Step.Failed -> "Not confirmed"
                },
                color = Pal.ink,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                Text(route, color = Pal.ink2)
                // The reporting line appears only when there is a reporting value, and it is
                // prefixed by its own label.
                if (duty.reporting.isNotEmpty()) Text("${duty.reportingLabel} ${duty.reporting}", color = Pal.muted)
                when (step) {
                    ConfirmDutyModel.Step.Asking -> if (duty.note.isNotEmpty()) Text(duty.note, color = Pal.muted)
                    ConfirmDutyModel.Step.Sending -> CircularProgressIndicator()
                    is ConfirmDutyModel.Step.Confirmed -> if (step.said.isNotEmpty()) Text(step.said, color = Pal.muted)
                    is ConfirmDutyModel.Step.Failed -> Text(step.why, color = Pal.red)
                }
            }
        },
        confirmButton = {
            when (step) {
                ConfirmDutyModel.Step.Asking -> TextButton(onClick = onConfirm) { Text("Confirm") }
                // During Sending there is no confirm button, and the dismiss button exists only
                // while Asking, so the Sending step shows no buttons at all.
                ConfirmDutyModel.Step.Sending -> {}
                else -> TextButton(onClick = onDismiss) { Text("Done") }
            }
        },
        dismissButton = {
            if (step == ConfirmDutyModel.Step.Asking) TextButton(onClick = onDismiss) { Text("Not now") }
        },
        containerColor = Pal.card,
    )
}
