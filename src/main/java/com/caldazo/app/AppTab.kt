package com.caldazo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The four tab destinations, in tab order: Plan, Export, Crew Bus, Admin.
 */
internal enum class AppTab(val route: String, val label: String, val icon: ImageVector) {
    /**
     * Declaration order is the tab order. Each home route is "<route>/home", e.g. "bus/home", so
     * the routes must stay distinct.
     */
    Plan("plan", "Plan", Icons.Filled.DateRange),
    Export("export", "Export", Icons.Filled.Share),
    CrewBus("bus", "Crew Bus", BusIcon),
    Admin("admin", "Admin", Icons.Filled.Person);

    /** The tab's home destination route. */
    val home: String get() = "$route/home"
}
