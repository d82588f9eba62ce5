package com.caldazo.app.plan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.caldazo.app.FontScale
import com.caldazo.app.LocalAppDB
import com.caldazo.app.LocalImportHost
import com.caldazo.app.Pal
import com.caldazo.app.SectionLabel
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.core.ChangeKind
import com.caldazo.core.ChangeLogDuty
import com.caldazo.core.ChangeLogLine
import com.caldazo.core.ChangeLogPresentation
import com.caldazo.core.ChangeLogRun
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.systemZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The change-log UI: the one-line row, the Plan section, the full screen, and the per-duty excerpt. These views read `ChangeLogLine`/`ChangeLogRun`/`ChangeLogDuty`.
private fun ChangeKind.glyph(): ImageVector = when (this) {
    ChangeKind.added -> Icons.Filled.Add
    ChangeKind.removed -> PlanIcons.minus
    ChangeKind.changed -> Icons.Filled.Edit
    ChangeKind.crew -> PlanIcons.people
    ChangeKind.hours -> PlanIcons.clock
    ChangeKind.confirmed -> Icons.Filled.Check
    ChangeKind.deleted -> Icons.Filled.Delete
}

// The short word for a kind of change, read out with a line and used where a duty lists no changes.
private fun ChangeKind.word(): String = when (this) {
    ChangeKind.added -> "Added"
    ChangeKind.removed -> "Removed"
    ChangeKind.changed -> "Changed"
    ChangeKind.crew -> "Crew"
    ChangeKind.hours -> "Hours"
    ChangeKind.confirmed -> "Confirmed"
    ChangeKind.deleted -> "Deleted"
}

// One plain line: a glyph, the phrase, its detail beneath, and the local time it happened.
@Composable
fun ChangeLogLineView(line: ChangeLogLine) {
    val stamp = ChangeLogPresentation.stamp(line.at, systemZone())
    val word = line.kind.word()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.dp, vertical = 9.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = "$word, ${line.title}. ${line.detail} $stamp"
            },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            Icon(line.kind.glyph(), null, Modifier.padding(top = 2.dp).size(12.dp), tint = Pal.faint)
            // Removals are drawn in red; every other kind uses ink.
            Tx(line.title, FontScale.body, if (line.kind == ChangeKind.removed) Pal.red else Pal.ink, Modifier.weight(1f))
            Tx(stamp, TextToken.mono(10f), Pal.muted, Modifier.padding(top = 2.dp), 1)
        }
        if (line.detail.isNotEmpty()) {
            // Indented by the 12 dp glyph plus the row's spacing, so the detail starts under the
            // title. It is capped at three lines.
            Tx(line.detail, FontScale.caption, Pal.muted, Modifier.padding(start = 12.dp + Space.s), 3)
        }
    }
}

// A flat list of change lines with a rule between them.
@Composable
fun ChangeLogLines(lines: List<ChangeLogLine>) {
    Column(Modifier.fillMaxWidth()) {
        lines.forEachIndexed { index, line ->
            ChangeLogLineView(line)
            // A rule between lines only, never after the last.
            if (index < lines.size - 1) Hairline(Modifier.padding(horizontal = 13.dp))
        }
    }
}

/**
 * The Log on the plan detail: the first eight lines as their own card, each opening the run it
 * belongs to, with a way through to the whole log.
 */
@Composable
fun PlanChangeLog(lines: List<ChangeLogLine>, onOpen: (String?) -> Unit) {
    // No section at all when nothing is logged.
    if (lines.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Space.s)) {
        SectionLabel("Log")
        Column(Modifier.fillMaxWidth().cardOutline()) {
            // At most eight lines. The rule after each one, including the last, divides it from
            // the "Full log" row.
            lines.take(8).forEach { line ->
                Box(Modifier.clickable { onOpen(line.runKey) }) { ChangeLogLineView(line) }
                Hairline(Modifier.padding(horizontal = 13.dp))
            }
            // "Full log" passes null. The screen then expands the first import instead of a named
            // entry.
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(null) }.padding(horizontal = 13.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Tx("Full log", FontScale.caption, Pal.muted, Modifier.weight(1f))
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(14.dp), tint = Pal.faint)
            }
        }
    }
}

// One duty's changes, plainly: its title, then each change on the line under it.
@Composable
private fun ChangeLogDutyRow(duty: ChangeLogDuty, trailing: String? = null) {
    // A duty with no listed changes shows the word for its kind. This keeps the row and its spoken
    // description from ending at the title.
    val changes = duty.changes.ifEmpty { listOf(duty.kind.word()) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.dp, vertical = 9.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = "${duty.title}. " + changes.joinToString(". ")
            },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            Icon(duty.kind.glyph(), null, Modifier.padding(top = 2.dp).size(12.dp), tint = Pal.faint)
            Tx(duty.title, FontScale.body, if (duty.kind == ChangeKind.removed) Pal.red else Pal.ink,
                Modifier.weight(1f))
            if (trailing != null) {
                Tx(trailing, TextToken.mono(10f), Pal.muted, Modifier.padding(top = 2.dp), 1)
            }
        }
        changes.forEach { Tx(it, FontScale.caption, Pal.muted, Modifier.padding(start = 12.dp + Space.s)) }
    }
}

// One entry on the log screen: an import as a single collapsed row that explains itself and opens to
// list the duties it changed; any other run as the row of its first duty.
@Composable
private fun ChangeLogRunCard(run: ChangeLogRun, expanded: Boolean, bringIntoView: Boolean, onToggle: () -> Unit) {
    val stamp = ChangeLogPresentation.stamp(run.at, systemZone())
    // An entry opened from a line is brought into view once it is built.
    val reveal = remember { BringIntoViewRequester() }
    // Keyed on the flag, so this runs again only when the flag changes, and does nothing when it
    // is false.
    LaunchedEffect(bringIntoView) { if (bringIntoView) reveal.bringIntoView() }
    Column(Modifier.fillMaxWidth().bringIntoViewRequester(reveal).cardOutline()) {
        val first = run.duties.firstOrNull()
        when {
            run.isImport -> {
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onToggle)
                        .padding(horizontal = 13.dp, vertical = 10.dp).semantics(mergeDescendants = true) {
                            contentDescription = "Import, $stamp. ${run.summary}. ${run.span}. " +
                                if (expanded) "Hides the duties" else "Shows the duties"
                        },
                    horizontalArrangement = Arrangement.spacedBy(Space.s),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Tx("Import", FontScale.body, Pal.ink, Modifier.weight(1f))
                            Tx(stamp, TextToken.mono(10f), Pal.muted, maxLines = 1)
                        }
                        Tx(run.summary, FontScale.caption, Pal.muted)
                        if (run.span.isNotEmpty()) Tx(run.span, FontScale.caption, Pal.faint)
                    }
                    Icon(if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null,
                        Modifier.padding(top = 3.dp).size(16.dp), tint = Pal.faint)
                }
                // The rule comes before each duty, so it also divides the first duty from the
                // import header.
                if (expanded) run.duties.forEach { duty -> Hairline(Modifier.padding(horizontal = 13.dp)); ChangeLogDutyRow(duty) }
            }
            // A run that is not an import shows only its first duty, with the run's time at the
            // right. With no duties, the outline holds nothing.
            first != null -> ChangeLogDutyRow(first, stamp)
        }
    }
}

/**
 * Every change the log holds — an import as one line that opens to the duties it changed, and each
 * edit under the time it happened. Opened from a line in the log, the entry that line names is
 * expanded and carried into view; opened without one, the first import is expanded.
 */
@Composable
fun ChangeLogScreen(open: String?, onBack: () -> Unit) {
    val db = LocalAppDB.current
    val host = LocalImportHost.current
    // Empty until the first load lands, so the screen starts with no cards.
    var runs by remember { mutableStateOf<List<ChangeLogRun>>(emptyList()) }
    // Keys of the imports opened out to their duties, remembered here so the disclosure survives the
    // screen being rebuilt.
    var expanded by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Whether the opening has happened. It happens once, when the log first lands, and stays done.
    var opened by remember { mutableStateOf(false) }
    LaunchedEffect(db.generation, host.closedCount) {
        // Loaded off the main thread.
        val loaded = withContext(Dispatchers.IO) { loadChangeLogRuns(db) } ?: return@LaunchedEffect
        // A null load returns early: the runs already shown stay, and the opening is not spent, so
        // a later load can still expand the entry.
        runs = loaded
        // The effect reruns whenever db.generation or host.closedCount changes. Marking the
        // opening done here keeps those reloads from resetting what the user has expanded or
        // collapsed.
        if (!opened) {
            // The entry named by `open` wins. Without one, the first import is expanded. If there
            // is no import either, nothing is expanded.
            opened = true
            (open ?: loaded.firstOrNull { it.isImport }?.id)?.let { expanded = setOf(it) }
        }
    }
    DetailScreen(onBack, "Log") {
        Column(Modifier.fillMaxWidth().padding(vertical = Space.s), verticalArrangement = Arrangement.spacedBy(Space.s)) {
            runs.forEach { run ->
                // Keyed by id, so each card keeps its own remembered state when rows are inserted above it.
                key(run.id) {
                    // `opened` turns true in the same step that first fills `runs`, so the named
                    // card is built with the flag already set and asks once to be scrolled to. The
                    // flag then stays true, so its effect does not fire again on recomposition.
                    ChangeLogRunCard(run, run.id in expanded, bringIntoView = opened && open == run.id) {
                        // A set, so toggling either adds the id once or removes it.
                        expanded = if (run.id in expanded) expanded - run.id else expanded + run.id
                    }
                }
            }
        }
    }
}

// The changes logged for one duty, shown under the duty when there are any.
@Composable
fun DutyLogSection(key: LogbookEntryKey) {
    val db = LocalAppDB.current
    val host = LocalImportHost.current
    // Keyed on the duty, so switching duties clears the list rather than showing the previous
    // duty's lines while the new ones load.
    var lines by remember(key) { mutableStateOf<List<ChangeLogLine>>(emptyList()) }
    // Reloads when the database generation or the import host's closed count changes, as well as
    // when the duty changes.
    LaunchedEffect(key, db.generation, host.closedCount) {
        lines = withContext(Dispatchers.IO) { loadDutyLogLines(db, key) }
    }
    // Hidden both while the first load is pending and when the duty has no changes.
    if (lines.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        DetailSection("Log")
        Column(Modifier.fillMaxWidth().sectionCard()) { ChangeLogLines(lines) }
    }
}
