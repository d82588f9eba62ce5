/*
 * Renders a flight's crew bus section as a small state machine. A phase value (Idle, Loading,
 * Loaded or Failed) picks which card is drawn, and a rows list holds the last buses fetched. The
 * local load function sets Loading, asks the remembered model for buses in a coroutine, then moves
 * to Loaded or Failed. Loading starts on first composition when the model can read quietly;
 * otherwise it starts from a tap on the idle row or the retry button.
 */
package com.caldazo.app.bus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.FontScale
import com.caldazo.app.Glyphs
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.SectionLabel
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.core.BusFlight
import com.caldazo.core.CrewBus
import com.caldazo.core.CrewBusPage

import kotlinx.coroutines.launch

/**
 * The Crew Bus timetable, one bus row per stop. Renders nothing on a flight that has no bus days.
 *
 * Loads on its own only when the timetable can be read quietly; otherwise it waits for a tap on the
 * "Show crew bus" row.
 */
@Composable
fun FlightBusSection(flight: BusFlight) {
    // Returning here, before any remember call, means a flight without bus days creates no model,
    // scope or state.
    if (CrewBusPage.busDays(flight).isEmpty()) return
    val model = rememberCrewBus()
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<Pair<String, CrewBus>>>(emptyList()) }
    var phase by remember { mutableStateOf(CrewBusModel.State.Idle) }

    // Keeps the last rows when the read fails; only the phase reports the failure.
    fun load() {
        // Setting Loading first replaces the tappable row or the retry button with the spinner on
        // the next frame.
        phase = CrewBusModel.State.Loading
        scope.launch {
            // A null result is the failure signal. An empty list counts as a successful read and
            // reaches the Loaded branch's note.
            val result = model.buses(flight)
            if (result != null) rows = result
            phase = if (result != null) CrewBusModel.State.Loaded else CrewBusModel.State.Failed
        }
    }

    // Already readable without asking: load straight away.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this effect runs when the section enters composition, not on every
        // recomposition.
        if (model.canReadQuietly && phase == CrewBusModel.State.Idle) load()
    }

    Column(Modifier.fillMaxWidth()) {
        SectionLabel("Crew Bus", Modifier.padding(top = Space.l, bottom = Space.s))
        when (phase) {
            CrewBusModel.State.Idle -> Row(
                Modifier.fillMaxWidth().cardOutline(radius = Radius.lg).clickable { load() }
                    .padding(horizontal = 13.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Glyphs.bus, null, Modifier.size(15.dp), tint = Pal.muted)
                Text("Show crew bus", Modifier.weight(1f), color = Pal.ink2, style = TextToken.sans(12f, FontWeight.SemiBold).style)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), tint = Pal.muted)
            }
            CrewBusModel.State.Loading -> Note { CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = Pal.muted) }
            CrewBusModel.State.Failed -> Note {
                // The wording comes from model.lastFailure rather than from the load result, so it
                // reflects whatever failure the model last recorded.
                Text(
                    if (model.lastFailure == CrewBusModel.Failure.Cancelled) "Sign-in cancelled. Tap Try again to sign in." else "Could not read the bus timetable.",
                    Modifier.weight(1f), color = Pal.red, style = FontScale.body.style,
                )
                // ::load reruns the same path, and the previous rows stay in place until a
                // non-null result replaces them.
                BusButton("Try again", ::load)
            }
            // Loaded, but no bus was found.
            CrewBusModel.State.Loaded -> if (rows.isEmpty()) Note { Text("No crew bus runs around these stops.", style = FontScale.body.style, color = Pal.muted) }
            else Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                // Rows are drawn in the order model.buses returned them, each marked as the user's
                // own flight.
                rows.forEach { (stop, bus) -> CrewBusRow(bus, yourFlight = true) }
            }
        }
    }
}

/**
 * Gives every status message the same outlined, large-radius card with 14 dp padding. The RowScope
 * receiver lets callers use weight, as the failure text does to push the retry button to the end.
 */
@Composable
private fun Note(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().cardOutline(radius = Radius.lg).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        content = content,
    )
}

/**
 * A Note body holding an 18 dp muted spinner.
 */
private val loadingSpinner: @Composable RowScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Pal.muted,
            strokeWidth = 2.dp,
        )
    }

/**
 * A Note body whose message is worded per flight, where the Loaded note is worded per stop.
 */
private val noBusNote: @Composable RowScope.() -> Unit = {
        Text("No bus is listed for this flight.", color = Pal.muted, style = FontScale.body.style)
    }
