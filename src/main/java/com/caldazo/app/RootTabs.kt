/*
 * Builds the app's root: a scaffold whose bottom bar stacks the folded import bar, the import's
 * closing note and the tab bar, above a nav host that holds the four tab graphs. The import
 * overlay and the crew bus sign-in are drawn over all of it. The shared import host from
 * LocalImportHost decides what shows: request and folded pick the accessory bar, and note picks
 * the note bar, which clears the note itself when its time is up. Both the tab bar and the note's
 * Export link switch tabs through openTab.
 */
package com.caldazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.caldazo.app.bus.CrewBusSignInHost
import com.caldazo.app.import_.ImportAccessoryBar
import com.caldazo.app.import_.ImportOverlayContent
import kotlinx.coroutines.delay

/**
 * The four tabs with their bottom bar, and what lives over them: the import overlay (folded into
 * the accessory bar while it runs in the background), the import's closing note and the crew bus
 * sign-in sheet.
 */
@Composable
fun RootTabs() {
    val nav = rememberNavController()
    val host = LocalImportHost.current
    val current by nav.currentBackStackEntryAsState()
    // Before the back stack has an entry the route is the empty string, so no tab reads as
    // selected.
    val route = current?.destination?.route.orEmpty()

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = Pal.bg,
            bottomBar = {
                Column {
                    // The accessory bar shows only while an import request exists and is folded.
                    // Tapping it unfolds the import, which lets the overlay cover the tabs again.
                    if (host.request != null && host.folded) {
                        ImportAccessoryBar(host.progress) { host.folded = false }
                    }
                    host.note?.let { NoteBar(host, it) { openTab(nav, AppTab.Export) } }
                    NavigationBar(containerColor = Pal.card) {
                        // A tab is lit when the current route starts with its route plus a slash,
                        // so every screen nested under it keeps it lit. For example, "plan/day"
                        // lights a tab whose route is "plan" but not one whose route is "pla".
                        AppTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = route.startsWith(tab.route + "/"),
                                onClick = { openTab(nav, tab) },
                                icon = { Icon(tab.icon, contentDescription = null) },
                                label = { Text(tab.label) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            NavHost(nav, startDestination = AppTab.Plan.home, modifier = Modifier.padding(padding)) {
                // All four tabs add their destinations to this one graph, which starts at the Plan
                // tab's home.
                planTab(nav)
                exportTab(nav)
                crewBusTab(nav)
                adminTab(nav)
            }
        }
        // The import covers the tabs while it is open and unfolded; with no import it shows nothing.
        Box(Modifier.fillMaxSize().safeDrawingPadding()) { ImportOverlayContent(host) }
        // It comes after the overlay box in this Box, so it draws above both the overlay and the
        // tabs.
        CrewBusSignInHost()
    }
}

/**
 * Pops back to the graph's start destination and saves what is popped. It reuses the destination
 * if it is already on top, and restores the target tab's saved stack, so each tab keeps its own
 * history between switches.
 */
private fun openTab(nav: NavHostController, tab: AppTab) {
    nav.navigate(tab.home) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** The import's closing note, shown for its [ImportHost.noteSeconds]; its Export link opens the
 *  Export tab and asks it to sync. */
@Composable
private fun NoteBar(host: ImportHost, note: ImportHost.Note, onExport: () -> Unit) {
    // The effect is keyed on the note, so a new note starts a fresh timer. The check below only
    // clears the note this timer was started for, so a note that has been replaced or cleared in
    // the meantime is left alone.
    LaunchedEffect(note) {
        delay(host.noteSeconds(note) * 1000)
        if (host.note == note) host.note = null
    }
    // Problem notes get the amber background and all other notes the green one.
    Row(
        Modifier.fillMaxWidth().background(if (note.isProblem) Pal.amberBG else Pal.greenBG)
            .padding(horizontal = Space.l, vertical = Space.s),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        Text(note.text, Modifier.weight(1f), color = Pal.ink, style = FontScale.body.style)
        // The link clears the note and sets both Export flags on the host before switching tabs,
        // so the Export tab finds them set when it opens.
        if (host.showsExport(note)) {
            Text("Export", Modifier.clickable {
                host.note = null
                host.wentToExport = true
                host.exportRequested = true
                onExport()
            }.padding(4.dp), color = Pal.blue, style = FontScale.bodyStrong.style)
        }
    }
}

/** Shown instead of the app when the database can't be opened. */
@Composable
fun DatabaseUnavailableScreen(error: Throwable) {
    Column(
        Modifier.fillMaxSize().background(Pal.bg).safeDrawingPadding().padding(Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.m, Alignment.CenterVertically),
    ) {
        Text("Your schedule can't be opened", color = Pal.ink, style = FontScale.title.style)
        Text(
            "The database on this phone could not be opened. Restart the app; if this keeps happening, " +
                "reinstalling it starts with an empty schedule.",
            color = Pal.muted, style = FontScale.body.style,
        )
        // If the throwable has no message, the screen falls back to its toString so that something
        // is always shown.
        Text(error.message ?: error.toString(), color = Pal.faint, style = FontScale.dataS.style)
    }
}
