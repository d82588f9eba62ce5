package com.caldazo.app

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.caldazo.app.admin.AdminScreen
import com.caldazo.app.rest.restPlannerRoutes

/**
 * Admin tab nav graph. The Rest Planner routes are registered here too, with this
 * tab's route as the route to return to.
 */
internal fun NavGraphBuilder.adminTab(nav: NavHostController) {
    // Rest Planner screens are registered in this graph and return to the Admin tab's route.
    composable(AppTab.Admin.home) { AdminScreen(nav = nav) }
    // Registering them in another tab's graph would need that tab's route passed here.
    restPlannerRoutes(nav, prefix = AppTab.Admin.route)
}
