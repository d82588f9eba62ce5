/*
 * Registers the plan tab's destinations on the navigation graph and turns their callbacks into
 * route strings. PlanNav lambdas and crewRoute build query-string routes with Uri.encode, and each
 * destination reads its arguments back from its back-stack entry. Every query argument declared
 * here defaults to an empty string, so destinations turn empty values into null or render nothing.
 * Logbook keys travel as stable IDs and are rebuilt with LogbookEntryKey.fromStableID. Rest
 * planner routes are added under the same "plan" prefix.
 */
package com.caldazo.app

import android.net.Uri
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.caldazo.app.plan.ChangeLogScreen
import com.caldazo.app.plan.CrewTogetherScreen
import com.caldazo.app.plan.DutyDetailScreen
import com.caldazo.app.plan.FlightDetailScreen
import com.caldazo.app.plan.PlanDashboard
import com.caldazo.app.plan.PlanNav
import com.caldazo.app.rest.restListRoute
import com.caldazo.app.rest.restPlanRoute
import com.caldazo.app.rest.restPlannerRoutes
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.LogbookEntryKey

/**
 * Shared by the flight and duty destinations; a missing key arrives as an empty string rather than
 * null.
 */
private val keyArgs: List<NamedNavArgument> = listOf(
    navArgument("key") { type = NavType.StringType; defaultValue = "" }
)

/** Plan tab navigation graph: dashboard, flight/duty detail, crew together and change log. */
fun NavGraphBuilder.planTab(nav: NavHostController) {
    // Built once per graph build, so every dashboard callback navigates through the same
    // controller. A null run ID opens the bare log route, whose run argument then defaults to
    // empty and reaches ChangeLogScreen as null.
    val routes = PlanNav(
        flight = { nav.navigate("plan/flight?key=${Uri.encode(it.stableID)}") },
        duty = { nav.navigate("plan/duty?key=${Uri.encode(it.stableID)}") },
        log = { t -> nav.navigate(if (t == null) "plan/log" else "plan/log?run=${Uri.encode(t)}") },
        restList = { nav.navigate(restListRoute("plan")) },
        layover = { s -> nav.navigate(restPlanRoute("plan", s.station, s.context)) },
    )

    composable(AppTab.Plan.home) {
        PlanDashboard(nav = routes)
    }
    // If the key argument cannot be turned into a LogbookEntryKey, the destination shows nothing.
    composable("plan/flight?key={key}", arguments = keyArgs) { e ->
        val key = e.key() ?: return@composable
        // When the colleague callback gives no current entry, the crew screen is opened with this
        // flight's own key.
        FlightDetailScreen(
            key = key,
            onBack = { nav.popBackStack() },
            onColleague = { c, cur -> nav.navigate(crewRoute(c, cur ?: key)) },
        )
    }
    // Same key handling as the flight destination, including the fallback to this duty's key for
    // crew drill-ins.
    composable("plan/duty?key={key}", arguments = keyArgs) { e ->
        val key = e.key() ?: return@composable
        DutyDetailScreen(
            key = key,
            onBack = { nav.popBackStack() },
            onColleague = { c, cur -> nav.navigate(crewRoute(c, cur ?: key)) },
        )
    }
    // Crew-together drill-in; empty `en`/`zh` names are passed on as null.
    composable("plan/crew?id={id}&en={en}&zh={zh}&cur={cur}", arguments = listOf("id", "en", "zh", "cur").map {
        navArgument(it) { type = NavType.StringType; defaultValue = "" }
    }) { e ->
        val id = e.arguments?.getString("id") ?: ""
        val en = e.arguments?.getString("en")?.ifEmpty { null }
        val zh = e.arguments?.getString("zh")?.ifEmpty { null }
        // An empty cur is still handed to fromStableID, so its result for an empty ID decides what
        // current becomes.
        val cur = e.arguments?.getString("cur")?.let { LogbookEntryKey.fromStableID(it) }
        // Opened entries go to the flight route when their kind is a flight type and to the duty
        // route otherwise.
        CrewTogetherScreen(
            companyID = id, nameEN = en, nameZH = zh, current = cur,
            onBack = { nav.popBackStack() },
            onOpen = { d -> nav.navigate(if (d.kind.isFlightType) "plan/flight?key=${Uri.encode(d.key.stableID)}" else "plan/duty?key=${Uri.encode(d.key.stableID)}") },
        )
    }
    // Change log; an empty `run` is passed on as null.
    composable("plan/log?run={run}", arguments = listOf(
        navArgument("run") { type = NavType.StringType; defaultValue = "" }
    )) { e ->
        ChangeLogScreen(
            open = e.arguments?.getString("run")?.ifEmpty { null },
            onBack = { nav.popBackStack() },
        )
    }

    // Registered after the plan destinations with the "plan" prefix, matching the prefix used by
    // restList and layover.
    restPlannerRoutes(nav, prefix = "plan")
}

private fun NavBackStackEntry.key(): LogbookEntryKey? =
    arguments?.getString("key")?.let { LogbookEntryKey.fromStableID(it) }

/**
 * Null names and company ID become empty strings here, and the crew destination turns empty names
 * back into null, so they round-trip.
 */
private fun crewRoute(c: CrewMemberRecord, current: LogbookEntryKey): String =
    "plan/crew?id=${Uri.encode(c.companyID.orEmpty())}&en=${Uri.encode(c.nameEN.orEmpty())}&zh=${Uri.encode(c.nameZH.orEmpty())}&cur=${Uri.encode(current.stableID)}"
