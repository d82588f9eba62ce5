package com.caldazo.app.plan

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caldazo.app.FontScale
import com.caldazo.app.LocalAppDB
import com.caldazo.app.LocalImportHost
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.ScreenBackground
import com.caldazo.app.SectionLabel
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.LogbookEntryRecord
import com.caldazo.core.LogbookEntryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pieces shared by the detail screens: the screen shell, section
 * labels, row layouts, the provenance card and the record loader.
 */

/**
 * The shared detail-view shell — a top bar with a 44dp back button and
 * an optional 17sp title, over the shared background with the
 * status-bar inset and a scrolling content column.
 */
@Composable
fun DetailScreen(
    onBack: () -> Unit,
    title: String = "",
    content: @Composable () -> Unit,
) {
    ScreenBackground {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            // Back button on the left, title following it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Space.xs, vertical = Space.xs),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 44dp box is the touch target around the 22dp icon. The clip comes before
                // clickable so the press ripple stays circular.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
                        modifier = Modifier.size(22.dp), tint = Pal.ink,
                    )
                }
                // The empty-string default means a title is drawn only when the caller passes one.
                if (title.isNotEmpty()) {
                    Tx(
                        title, TextToken.sans(17f, FontWeight.SemiBold), Pal.ink,
                        Modifier.padding(start = Space.xs),
                    )
                }
            }
            // The padding comes after verticalScroll, so it sits inside the scrolled content. The
            // bottom gap appears only once the user scrolls to the end.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Space.l)
                    .padding(bottom = Space.xl),
            ) { content() }
        }
    }
}

// ---- section grouping ----

@Composable
fun DetailSection(title: String) {
    SectionLabel(title, Modifier.padding(top = Space.l, bottom = Space.s))
}

@Composable
fun Modifier.sectionCard(radius: Dp = Radius.lg): Modifier =
    this.cardOutline(radius = radius)

// ---- separated rows ----

/** Time row — label, local time column and an optional zulu column,
 *  each time with an optional note under it; the label and the time
 *  columns are aligned on their first baseline. */
@Composable
fun TimeRow(label: String, local: String, zulu: String, localNote: String = "", zuluNote: String = "") {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.Top,
    ) {
        Tx(
            label, FontScale.body, Pal.ink,
            Modifier.weight(1f).alignByBaseline(),
        )
        // A column's baseline is taken from its first child, so the label lines up with the main
        // time. The notes hang below it.
        Column(Modifier.alignByBaseline(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
            Tx(local, TextToken.mono(15f), Pal.ink)
            if (localNote.isNotEmpty()) {
                Tx(localNote, TextToken.sans(9f), Pal.muted)
            }
        }
        // An empty zulu string drops the whole second column, note included. In that case zuluNote
        // is never shown.
        if (zulu.isNotEmpty()) {
            Column(Modifier.alignByBaseline(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                Tx(zulu, TextToken.mono(12f), Pal.muted)
                if (zuluNote.isNotEmpty()) {
                    Tx(zuluNote, TextToken.sans(9f), Pal.faint)
                }
            }
        }
    }
}

/** Duration row — leading label, trailing value. */
@Composable
fun DurationRow(label: String, value: String, muted: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Tx(
            label, TextToken.sans(13f, FontWeight.SemiBold),
            Pal.ink, Modifier.weight(1f),
        )
        // A muted value is drawn in the muted color and styled as such.
        Tx(
            value, TextToken.mono(16f, FontWeight.SemiBold), if (muted) Pal.muted else Pal.ink,
            italic = muted,
        )
    }
}

/** Key-value row inside a card — 12sp label, muted single-line value. */
@Composable
fun MetaKV(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Space.s),
        verticalAlignment = Alignment.Top,
    ) {
        Tx(label, TextToken.sans(12f), Pal.ink2)
        // The value takes the remaining width and is right-aligned in it.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            // Long values are cut to a single line and do not wrap under the label.
            Tx(value, FontScale.dataS, Pal.muted, maxLines = 1)
        }
    }
}

/** 3-across label/value grid; a short last row keeps empty cells so the
 *  columns stay aligned. */
@Composable
fun FlowGrid(items: List<Pair<String, String>>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // For example, 7 items give rows of 3, 3 and 1. In the last row, cells 2 and 3 come back
        // null and render as empty weighted columns, so that row keeps the same column widths. An
        // empty list draws no rows.
        items.chunked(3).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(3) { i ->
                    val cell = row.getOrNull(i)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        if (cell != null) {
                            Tx(cell.first, TextToken.sans(9f), Pal.faint)
                            Tx(
                                cell.second, FontScale.dataM, Pal.ink,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Provenance shell — a tappable header row with a chevron that shows
 *  or hides [content]. */
@Composable
fun ProvenanceCard(
    icon: ImageVector,
    tint: Color,
    title: String,
    content: @Composable () -> Unit,
) {
    // Expanded state survives configuration changes and process death.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = Space.l).sectionCard()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 13.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
            Tx(title, TextToken.sans(12f, FontWeight.SemiBold), Pal.ink2, Modifier.weight(1f))
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Pal.muted,
            )
        }
        // The content is composed only while expanded. Collapsing removes it from composition, so
        // any state it holds is lost.
        if (expanded) Column(Modifier.padding(bottom = Space.xs)) { content() }
    }
}

/** Loads the record for [key] and renders [content] with its entry and
 *  crew once it lands. The load is repeated when the database
 *  generation or the import count changes, or on retry. A failed read
 *  is logged and its message shown; a record that no longer exists
 *  shows a notice instead. */
@Composable
fun DutyRecordLoader(
    key: LogbookEntryKey,
    content: @Composable (LogbookEntryRecord, List<CrewMemberRecord>, retryFetch: () -> Unit) -> Unit,
) {
    val db = LocalAppDB.current
    val importHost = LocalImportHost.current
    // These states are keyed on the record key. Switching to another record drops the old record,
    // error and retry count rather than briefly showing the previous record.
    val slot = remember(key) { mutableStateOf<LogbookEntryRepository.FetchDetailResult?>(null) }
    val loadError = remember(key) { mutableStateOf<String?>(null) }
    val retry = remember(key) { mutableStateOf(0) }
    // The effect restarts whenever the key, the database generation, the import count or the retry
    // counter changes. Starting a new run cancels the one still in flight, so a stale result never
    // lands after a newer request.
    LaunchedEffect(key, db.generation, importHost.closedCount, retry.value) {
        // The repository read runs on the IO dispatcher. The state writes below run back in the
        // effect's own context.
        val result = withContext(Dispatchers.IO) {
            loadDutyRecord(db, key)
        }
        // A failed read leaves the slot unchanged. If an earlier load succeeded, that record stays
        // on screen and the error text is hidden, because a loaded record takes priority below.
        result
            .onSuccess {
                slot.value = it
                // A null result means the key no longer matches a record. The slot is cleared, so
                // any previously shown record is replaced by this notice. A non-null result also
                // clears an earlier error.
                loadError.value = if (it == null) {
                    "This duty is no longer on your roster. The last import may have removed it."
                } else null
            }
            .onFailure {
                Log.e("CaldaZo", "duty load failed", it)
                // Some throwables carry no message; their string form is shown instead.
                loadError.value = it.message ?: it.toString()
            }
    }
    // Before the first load finishes, neither branch matches and nothing is drawn.
    val loaded = slot.value
    if (loaded != null) {
        // Retrying only bumps the counter, which is one of the effect keys, so the load runs again
        // with the same key.
        content(loaded.entry, loaded.crew) { retry.value += 1 }
    } else if (loadError.value != null) {
        Tx(
            loadError.value ?: "", FontScale.body, Pal.red,
            Modifier.fillMaxWidth().padding(top = Space.l).card(),
        )
    }
}
