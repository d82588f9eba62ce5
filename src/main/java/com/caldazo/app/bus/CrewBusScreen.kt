/*
 * Draws the crew bus timetable tab. The screen holds the shown day, the clock, the filter and the
 * search text as state, asks the model to load the shown day, and filters that day's read buses
 * into the list the tab content draws. A one-minute loop updates the clock, which both recomputes
 * the list and moves a past day forward. Pull to refresh hands the model, database, refresh flag
 * and day state to refreshBuses. The smaller composables draw the day stepper, the filter chips,
 * the search box, the status lines and one card per bus, all using the shared Taipei-zoned
 * formatters.
 */
package com.caldazo.app.bus

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.TabScreen
import com.caldazo.app.cardOutline
import com.caldazo.app.LocalAppDB
import com.caldazo.core.BusFilter
import com.caldazo.core.CrewBus
import com.caldazo.core.CrewBusPage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Timetable dates and times are shown in Taipei time. */
private val taipei: ZoneId = ZoneId.of("Asia/Taipei")
/**
 * Gives the English weekday, day of month and short month name in Taipei time, so the label
 * follows neither the device zone nor its locale.
 */
private val labelFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH).withZone(taipei)
/**
 * Gives a 24-hour clock in Taipei time, used for when a timetable was read.
 */
private val clockFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH).withZone(taipei)

/** The crew bus timetable for one Taipei day; pull down to read it again. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrewBusScreen() {
    val model = rememberCrewBus()
    val db = LocalAppDB.current
    val scope = rememberCoroutineScope()
    // Day, filter and search text survive rotation and saved-state restore, while the clock and
    // the refresh flag start over.
    val dayState = rememberSaveable { mutableStateOf(CrewBusPage.day(Instant.now())) }
    val nowState = remember { mutableStateOf(Instant.now()) }
    // The filter is saved by its raw value and turned back into a BusFilter below, falling back to
    // fromEVA when from finds no match.
    val filterState = rememberSaveable { mutableStateOf(BusFilter.fromEVA.rawValue) }
    val searchState = rememberSaveable { mutableStateOf("") }
    val refreshing = remember { mutableStateOf(false) }
    val day = dayState.value

    val today = CrewBusPage.day(nowState.value)
    // A read left over from another day is ignored, so while a new day loads nothing is shown
    // rather than the wrong day's buses.
    val read = model.tabRead?.takeIf { it.day == day }
    // The list depends on the current minute, so each clock tick recomputes it as departures fall
    // behind now.
    val list = CrewBusPage.list(
        read?.buses.orEmpty(), day, CrewBusPage.minute(nowState.value), model.matcher,
        BusFilter.from(filterState.value) ?: BusFilter.fromEVA, searchState.value,
    )

    /** Load the timetable whenever the shown day changes. */
    LaunchedEffect(day) { model.load(day, db, false) }
    /** Once a minute: update the clock and move the shown day forward once it
     *  lies in the past. */
    LaunchedEffect(Unit) {
        // The loop runs as long as the screen is in composition and is cancelled with it.
        while (true) {
            nowState.value = Instant.now()
            // Day keys are compared as strings here, and the shown day only moves forward to
            // today, so a day paged ahead is kept.
            if (dayState.value < CrewBusPage.day(nowState.value)) dayState.value = CrewBusPage.day(nowState.value)
            delay(60_000L)
        }
    }

    // The spinner follows refreshing, which refreshBuses receives together with the day state.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { scope.launch { refreshBuses(model, db, refreshing, dayState) } },
    ) {
        // The tab content gets the day, clock, filter and search state holders themselves rather
        // than their values, so it can change them.
        val content = CrewBusTabContent(today, dayState, searchState, model, read, list, scope, db, nowState, filterState)
        TabScreen("Crew Bus") { with(content) { invoke() } }
    }
}

@Composable
internal fun DayStepper(day: String, today: String, now: Instant, onDayChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().cardOutline(radius = Radius.lg).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Paging back stops at today.
        val canGoBack = day > today
        StepperArrow(true, canGoBack, "Previous day") {
            onDayChange(CrewBusPage.shift(day, -1))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // If the day key yields no date, the label falls back to the current instant's date.
            Text(labelFormatter.format(CrewBusPage.date(day) ?: now), color = Pal.ink, style = TextToken.sans(16f, FontWeight.SemiBold).style)
            Text("TAIPEI TIME", color = Pal.faint, style = TextToken.sans(10f, FontWeight.Bold).style.copy(letterSpacing = 1.3.sp))
        }
        // Paging forward has no limit.
        StepperArrow(false, true, "Next day") {
            onDayChange(CrewBusPage.shift(day, 1))
        }
    }
}

@Composable
private fun StepperArrow(back: Boolean, enabled: Boolean, description: String, onClick: () -> Unit) {
    // The 44 dp box is the touch target around the 22 dp icon. A disabled arrow ignores clicks and
    // is tinted faint at 30 percent alpha.
    Box(Modifier.size(44.dp).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(
            if (back) Icons.AutoMirrored.Filled.KeyboardArrowLeft
            else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            description,
            Modifier.size(22.dp),
            if (enabled) Pal.muted else Pal.faint.copy(alpha = 0.3f),
        )
    }
}

@Composable
internal fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // Fifty percent corners make a pill at any height.
    val shape = RoundedCornerShape(50)
    Box(modifier.heightIn(min = 36.dp).background(if (selected) Pal.blueSolid else Pal.segbg, shape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = if (selected) Color.White else Pal.ink, style = TextToken.sans(13f, FontWeight.SemiBold).style, maxLines = 1)
    }
}

@Composable
internal fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().cardOutline(radius = Radius.sm).padding(horizontal = 12.dp, vertical = 10.dp)) {
        // BasicTextField has no placeholder of its own, so the hint is drawn behind it in the same
        // Box and disappears once text is typed.
        if (query.isEmpty()) Text("Flight, stop or car number", color = Pal.faint, style = FontScale.body.style)
        BasicTextField(
            query,
            onQueryChange,
            Modifier.fillMaxWidth().semantics { contentDescription = "Search buses" },
            textStyle = FontScale.body.style.copy(color = Pal.ink),
            singleLine = true,
            cursorBrush = SolidColor(Pal.ink),
        )
    }
}

@Composable
internal fun Status(model: CrewBusModel, read: CrewBusModel.DayRead?, shown: Int, count: Int, isToday: Boolean, onRetry: () -> Unit) {
    // The cases are checked in order. A read for this day shows its summary even while reloading
    // or after a failed refresh. With no read, a failure shows an error and a retry button.
    // Otherwise the first load is still running.
    when {
        read != null -> {
            val readAt = clockFormatter.format(read.at)
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                // A small spinner marks a reload running behind the last read.
                if (model.state == CrewBusModel.State.Loading) CircularProgressIndicator(Modifier.size(14.dp), color = Pal.muted, strokeWidth = 2.dp)
                // On today the count covers only buses still to go; on other days it is the day's
                // bus total, beside the filtered number shown.
                Text(
                    if (isToday) "$shown shown · $count still to go today · read $readAt · pull to refresh"
                    else "$shown shown · $count buses · read $readAt · pull to refresh",
                    color = Pal.muted, style = FontScale.caption.style,
                )
            }
            if (read.unreadable > 0) Text("${read.unreadable} buses on the page could not be read and are missing from this list.", color = Pal.red, style = FontScale.caption.style)
            if (model.state == CrewBusModel.State.Failed) Text("Could not refresh. Showing the last read.", color = Pal.red, style = FontScale.caption.style)
            /** A timetable read with no bus numbers at all gets a hint instead. */
            if (read.buses.isNotEmpty() && read.buses.all { it.carNo == null }) Text("Bus numbers and map links appear on the day itself.", color = Pal.muted, style = FontScale.caption.style)
        }
        // A cancelled sign-in gets its own message, and every other failure gets the connection
        // message.
        model.state == CrewBusModel.State.Failed -> Column(verticalArrangement = Arrangement.spacedBy(Space.s), horizontalAlignment = Alignment.Start) {
            Text(
                if (model.lastFailure == CrewBusModel.Failure.Cancelled) "Sign-in cancelled. Tap Try again to sign in."
                else "Could not read the bus timetable. Check the connection and sign in again.",
                color = Pal.red, style = FontScale.body.style,
            )
            BusButton("Try again", onRetry)
        }
        else -> Row(horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Pal.muted, strokeWidth = 2.dp)
            Text("Reading the bus timetable…", color = Pal.muted, style = FontScale.caption.style)
        }
    }
}

@Composable
fun CrewBusRow(bus: CrewBus, yourFlight: Boolean, modifier: Modifier = Modifier, day: String? = null) {
    val uri: android.net.Uri?
    run {
        val context = LocalContext.current
    // Only http and https links are kept. Any other scheme or a missing link leaves uri null,
    // which hides the Map button.
    uri = bus.mapURL?.let { Uri.parse(it) }?.takeIf { it.scheme == "http" || it.scheme == "https" }
    // open is passed only to the Map button, which exists only when uri is non-null.
    fun open() {
        /** No app may handle the link; a failure is only logged. */
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the view start even when the context is not an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Log.w("CaldaZo", "bus map link: no browser opened it") }
    }

    // The header parts are joined with dots. With a parseable day it reads as the date label then
    // the kind. With no day it is the kind, plus Your flight when yourFlight is set, for example
    // Crew bus · Your flight, drawn uppercase in green.
    val kinds = buildList {
        add(if (bus.isCrewBus) "Crew bus" else "Ground bus")
        day?.let(CrewBusPage::date)?.let { add(0, labelFormatter.format(it)) }
        if (yourFlight && day == null) add("Your flight")
    }.joinToString(" · ")
    Column(modifier.fillMaxWidth().cardOutline(radius = Radius.lg).padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(kinds.uppercase(), color = if (yourFlight && day == null) Pal.green else Pal.faint, style = TextToken.sans(10f, FontWeight.Bold).style.copy(letterSpacing = 1.3.sp))
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                Text(bus.time, color = Pal.ink, style = TextToken.mono(22f, FontWeight.SemiBold).style)
                // Crew buses show their flights here and ground buses show their remark, cut to
                // one line with an ellipsis.
                Text(if (bus.isCrewBus) bus.flights.joinToString(" · ") else bus.remark, Modifier.weight(1f), color = Pal.ink2, style = TextToken.mono(15f).style, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.m), verticalAlignment = Alignment.Top) {
            BusColumn("FROM", bus.from, Modifier.weight(1f))
            BusColumn("TO", bus.to, Modifier.weight(1f))
        }
        if (bus.stops.isNotEmpty()) BusColumn("VIA", bus.stops.joinToString("  ·  "))
        // Only crew buses show the remark as NOTE, because a ground bus already shows it beside
        // the time.
        if (bus.isCrewBus && bus.remark.isNotEmpty()) BusColumn("NOTE", bus.remark)
        HorizontalDivider(color = Pal.hairline)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing car number shows a dash.
            BusColumn("BUS", bus.carNo ?: "—", Modifier.weight(1f), mono = true)
            if (uri != null) BusButton("Map", ::open)
        }
    }
    }
}

@Composable
private fun BusColumn(label: String, value: String, modifier: Modifier = Modifier, mono: Boolean = false) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = Pal.faint, style = TextToken.sans(9f).style.copy(letterSpacing = 0.6.sp))
        Text(value, color = Pal.ink, style = (if (mono) TextToken.mono(14f) else TextToken.sans(13f)).style)
    }
}
