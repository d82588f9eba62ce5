/*
 * Renders the Buses tab from state and data the caller passes in. The day stepper, the filter
 * chips and the search field write straight into the caller's MutableState holders. The BusList,
 * which arrives already built, decides which rows appear. The model and its last DayRead drive the
 * status line, whose action starts a forced reload in the supplied scope. Rows the list marks as
 * the user's own flights come first, under their own heading.
 */
package com.caldazo.app.bus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.app.SectionLabel
import com.caldazo.app.TabHint
import com.caldazo.core.AppDB
import com.caldazo.core.BusFilter
import com.caldazo.core.BusList

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The Buses-tab body, split into its ColumnScope composable lambda. */
@Suppress("CyclomaticComplexMethod")
internal class CrewBusTabContent(
    val today: String,
    val dayState: MutableState<String>,
    val searchState: MutableState<String>,
    val model: CrewBusModel,
    val read: CrewBusModel.DayRead?,
    val list: BusList,
    val scope: CoroutineScope,
    val db: AppDB,
    val nowState: MutableState<Instant>,
    val filterState: MutableState<String>,
) {
    /** The Buses tab body: day stepper, filter chips, search, load status and the bus list. */
    @Composable
    @Suppress("CyclomaticComplexMethod", "LongMethod", "NestedBlockDepth") // one declarative body
    operator fun ColumnScope.invoke() {
        TabHint(
            "bus",
            "Today\u2019s crew buses from EVA\u2019s shuttle bus system. It asks for the same " +
                "sign-in the Bus Timetable asks for in a browser \u2014 not your evaeagle sign-in.",
        )
        Column(Modifier.padding(top = Space.m), verticalArrangement = Arrangement.spacedBy(Space.m)) {
            DayStepper(dayState.value, today, nowState.value) { dayState.value = it }
            // Segmented filter — one choice at a time.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.Top,
            ) {
                // The filter is stored as the option's rawValue string, so exactly one chip
                // matches filterState at a time.
                BusFilter.entries.forEach { option ->
                    FilterChip(
                        label = option.rawValue,
                        selected = filterState.value == option.rawValue,
                        onClick = { filterState.value = option.rawValue },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            SearchField(searchState.value) { searchState.value = it }
            // Status gets both the visible count and the total, so it can show how many buses the
            // filter and search hide.
            Status(
                model = model,
                read = read,
                shown = list.shown.size,
                count = list.total,
                isToday = dayState.value == today,
            ) { launchLoad(scope, model, db, dayState) }

            // The two headings appear only when there are own-flight rows, so an empty section
            // never gets a label.
            if (list.mine.isNotEmpty()) {
                SectionLabel("Your flights")
                list.mine.forEach { CrewBusRow(it, yourFlight = true) }
                SectionLabel("All buses")
            }
            list.shown.forEach { CrewBusRow(it, yourFlight = false) }
            // This appears only after a read and when the day has buses (for example total 12) but
            // filter or search hide them all (shown 0).
            if (read != null && list.shown.isEmpty() && list.total > 0) {
                Text(
                    when {
                        // On today with no search text, filtering alone emptied the list, so the
                        // hint points to All or the next day.
                        dayState.value == today && searchState.value.isBlank() ->
                            "No more buses this way today. Try All or the next day."
                        else -> "No buses match. Try All."
                    },
                    color = Pal.muted,
                    style = FontScale.caption.style,
                )
            }
        }
    }

    fun launchLoad(
        scope: CoroutineScope,
        model: CrewBusModel,
        db: AppDB,
        dayState: MutableState<String>,
    ) {
        // The day is read when the launch runs, so the forced load targets whichever day is
        // selected at that moment.
        scope.launch { model.load(dayState.value, db, force = true) }
    }
}
