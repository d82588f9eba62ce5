package com.caldazo.app

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.caldazo.app.bus.CrewBusScreen

/**
 * Crew Bus tab nav graph — no sub-routes.
 */
internal fun NavGraphBuilder.crewBusTab(nav: NavHostController) {
    // This is the tab's only destination, route "bus/home".
    composable(AppTab.CrewBus.home) { CrewBusScreen() }
}
