/*
 * Shows upcoming layovers derived from logbook duties as a list. Each row is a tappable layover
 * card with its arrival time and an optional sleep window, or a note for a layover awaiting import
 * or one that could not be derived. LayoverListScreen runs loadItems on the IO dispatcher, which
 * reads the duties, derives the rows and adds a sleep preview from the circadian plan and the
 * pilot's habitual sleep settings. LayoverListContent then draws those rows, or an empty state.
 * Times are shown in the station's fixed UTC offset, not the device zone, and a load failure is
 * logged and shown as the empty list.
 */
package com.caldazo.app.rest

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caldazo.app.LocalAppDB
import com.caldazo.app.LocalSettings
import com.caldazo.app.FontScale
import com.caldazo.app.Glyphs
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Settings
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.admin.SubScreen
import com.caldazo.app.cardOutline
import com.caldazo.core.AirportTimezones
import com.caldazo.core.AppDB
import com.caldazo.core.CircadianEngine
import com.caldazo.core.HabitualSleep
import com.caldazo.core.LayoverContext
import com.caldazo.core.LayoverDerivation
import com.caldazo.core.LayoverRow
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.TimeOfDay
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LayoverListScreen(onBack: () -> Unit, onOpen: (String, LayoverContext) -> Unit) {
    val db = LocalAppDB.current
    val settings = LocalSettings.current
    // Starts empty, so the empty state is visible until loading completes; remember keeps the
    // loaded list across recompositions.
    var items by remember { mutableStateOf<List<ListItem>>(emptyList()) }
    // Keyed on db only, so the load reruns when the database instance changes; settings are read
    // at the moment it runs.
    LaunchedEffect(db) { items = loadItems(db, settings) }
    LayoverListContent(items, onBack, onOpen)
}

/**
 * Holds no state and renders whatever list it is given, so it can be driven without a database.
 */
@Composable
fun LayoverListContent(
    items: List<ListItem>,
    onBack: () -> Unit,
    onOpen: (String, LayoverContext) -> Unit,
) {
    SubScreen("Rest Planner", onBack = onBack) {
        Column(
            Modifier.padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An empty list stands for both "no duties" and "loading failed", because loadItems
            // returns emptyList in both cases.
            if (items.isEmpty()) {
                Empty()
            } else {
                for (item in items) ItemRow(item, onOpen)
            }
        }
    }
}

@Composable
private fun ItemRow(item: ListItem, onOpen: (String, LayoverContext) -> Unit) {
    when (val row = item.row) {
        is LayoverRow.Layover -> {
            // Clipping comes before clickable so the ripple follows the rounded corners. Padding
            // comes after clickable so the whole card, padding included, is tappable. The station
            // in the test tag lets a test pick one specific row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radius.md))
                    .cardOutline()
                    .clickable { onOpen(row.station, row.context) }
                    .padding(13.dp)
                    .testTag("layoverRow-${row.station}"),
                horizontalArrangement = Arrangement.spacedBy(Space.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the station and arrival column take the spare width, pushing the
                // sleep preview and chevron to the right edge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    Text(row.station, color = Pal.ink, style = TextToken.mono(16f, FontWeight.SemiBold).style)
                    Text(
                        arrivalLabel(row.arrivalUTC, row.context.stationUTCOffsetMinutes),
                        color = Pal.muted,
                        style = FontScale.dataS.style,
                    )
                }
                // Drawn only when a sleep window was planned; a null preview leaves just the
                // chevron.
                item.sleepPreview?.let {
                    Text("Sleep $it", color = Pal.muted, style = FontScale.dataS.style)
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
                    Modifier.size(20.dp), tint = Pal.faint)
            }
        }
        is LayoverRow.ImportPending -> NoteRow(
            "Landed ${row.station} on ${dayLabel(row.localArrivalDate)} (${row.flightNo}) " +
                "— import next month to see this layover.",
            tint = Pal.blue,
            testTag = "layoverRow-importPending",
        )
        is LayoverRow.Underivable -> NoteRow(
            row.reason, tint = Pal.red, testTag = "layoverRow-underivable",
        )
    }
}

@Composable
private fun NoteRow(text: String, tint: Color, testTag: String) {
    Row(
        Modifier.fillMaxWidth().cardOutline(borderColor = tint).padding(13.dp).testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.Top,
    ) {
        // The glyph follows the tint: red gets the warning sign, and any other tint, such as the
        // blue import note, gets the arrow.
        Text(if (tint == Pal.red) "⚠" else "↓", color = tint, style = TextToken.sans(13f).style)
        Text(
            text, color = Pal.muted, style = FontScale.body.style,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun Empty() {
    // The 120dp top padding sets the empty-state message well down the screen, not at the top.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = Space.xl, top = 120.dp, end = Space.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Glyphs.moon, contentDescription = null, Modifier.size(34.dp), tint = Pal.faint)
        Text("No upcoming layovers.", Modifier.padding(top = 14.dp),
            color = Pal.ink, style = FontScale.title.style)
        Text(
            "Layovers appear here once a schedule with two or more upcoming flights is loaded.",
            Modifier.padding(top = 5.dp),
            color = Pal.muted, style = FontScale.body.style, textAlign = TextAlign.Center,
        )
    }
}

private suspend fun loadItems(appDB: AppDB, settings: Settings): List<ListItem> =
    withContext(Dispatchers.IO) {
        try {
            // Query from five days back; the derivation filters the result against now.
            val windowDate = Instant.now().minusSeconds(432000L)
                .atZone(ZoneId.systemDefault()).toLocalDate().toString()
            // The fetch runs inside the queue's read block and uses the handle it provides.
            val duties = appDB.queue.read { db -> LogbookEntryRepository.fetchUpcomingDuties(windowDate, db = db) }
            // Returning early skips derivation and the loading of bundled airport timezones.
            if (duties.isEmpty()) return@withContext emptyList()

            val rows = LayoverDerivation.derive(duties, settings.base, AirportTimezones.bundled(), Instant.now())
            // Built once and reused for every row's sleep preview.
            val habit = habitualSleep(settings)
            // One ListItem per derived row, in the same order; only Layover rows get a preview,
            // and the other kinds carry null.
            rows.map { row ->
                ListItem(row, (row as? LayoverRow.Layover)?.let { sleepPreview(habit, it.context) })
            }
        } catch (e: Exception) {
            // Any exception is logged under the "CaldaZo" tag and turned into an empty list, so
            // the screen shows its empty state.
            Log.e("CaldaZo", "layover list failed", e)
            emptyList()
        }
    }

/**
 * The settings hold minutes since midnight; unset keys fall back to 1380 (23:00) for sleep and 420
 * (07:00) for wake.
 */
fun habitualSleep(settings: Settings): HabitualSleep = HabitualSleep(
    sleep = TimeOfDay(settings.getInt("pilot.habitualSleepMinutes", 23 * 60)),
    wake = TimeOfDay(settings.getInt("pilot.habitualWakeMinutes", 7 * 60)),
)

/**
 * Returns null when the plan has no sleep window, which hides the preview. With offset 540, a
 * window of 14:00Z–22:00Z reads "23:00–07:00".
 */
private fun sleepPreview(habit: HabitualSleep, context: LayoverContext): String? {
    val sleepWindow = CircadianEngine.plan(habit, context).sleepWindow ?: return null
    return "${stationTime(sleepWindow.startUTC, context.stationUTCOffsetMinutes)}–" +
        stationTime(sleepWindow.endUTC, context.stationUTCOffsetMinutes)
}

/**
 * The offset in minutes becomes a fixed zone: 330 gives +05:30, so 12:00Z formats as "17:30".
 * ZoneOffset rejects offsets beyond ±18 hours.
 */
fun stationTime(at: Instant, offsetMinutes: Int): String =
    DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)
        .withZone(ZoneOffset.ofTotalSeconds(offsetMinutes * 60))
        .format(at)

/**
 * Parses an ISO date into a "weekday day month" label; if parsing fails, the raw string is shown
 * unchanged.
 */
private fun dayLabel(day: String): String = runCatching {
    LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
}.getOrDefault(day)

/**
 * Uses the same fixed-offset rule as stationTime, with weekday, day and month added;
 * Locale.ENGLISH keeps the names in English whatever the device locale.
 */
private fun arrivalLabel(at: Instant, offsetMinutes: Int): String =
    DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.ENGLISH)
        .withZone(ZoneOffset.ofTotalSeconds(offsetMinutes * 60))
        .format(at)
