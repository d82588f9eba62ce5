/*
 * Registers the rest-planner navigation destinations: a layover list, and a plan screen whose
 * route carries a station and a whole layover context packed into one path segment. encodeContext
 * flattens the context into underscore-joined numbers and decodeContext reads them back by
 * position, so the field order in both functions must stay in step.
 */
package com.caldazo.app.rest

import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.caldazo.core.LayoverContext
import com.caldazo.core.RestWindow
import java.time.Instant

fun restListRoute(prefix: String): String = "$prefix/rest"

fun restPlanRoute(prefix: String, station: String, context: LayoverContext): String =
    "$prefix/rest/plan/$station/${encodeContext(context)}"

/** Rest-planner navigation under a [prefix] group: `<prefix>/rest` and `<prefix>/rest/plan/{station}/{ctx}`. */
fun NavGraphBuilder.restPlannerRoutes(nav: NavHostController, prefix: String) {
    composable(restListRoute(prefix)) {
        LayoverListScreen(
            onBack = { nav.popBackStack() },
            onOpen = { station, ctx -> nav.navigate(restPlanRoute(prefix, station, ctx)) },
        )
    }
    // This pattern must keep the same shape as restPlanRoute so that built routes match it.
    composable("$prefix/rest/plan/{station}/{ctx}") { entry ->
        val station = entry.arguments?.getString("station")
        val ctxStr = entry.arguments?.getString("ctx")
        // ctx is null when the argument is absent or cannot be decoded.
        val ctx = ctxStr?.let { decodeContext(it) }
        if (station != null && ctx != null) {
            RestPlanScreen(station, ctx) { nav.popBackStack() }
        } else {
            // If the route args are missing or malformed, remove this invalid rest plan route
            // from the backstack rather than landing on a permanently blank destination.
            LaunchedEffect(Unit) { nav.popBackStack() }
        }
    }
}

/**
 * Seven fields in fixed order, for example arrival 1700000000, offsets 60 and -300, window ends, 3
 * zones and 1.5 days become "1700000000_60_-300_<start>_<end>_3_1.5". A minus sign never collides
 * with the separator.
 */
private fun encodeContext(c: LayoverContext): String =
    listOf(
        c.arrivalUTC.epochSecond,
        c.homeUTCOffsetMinutes,
        c.stationUTCOffsetMinutes,
        c.legalRestWindowUTC.startUTC.epochSecond,
        c.legalRestWindowUTC.endUTC.epochSecond,
        c.timeZonesCrossed,
        c.adaptationDays,
    ).joinToString("_")

/**
 * Any failure gives null, such as too few parts, a non-numeric part or an exception thrown while
 * building the context. Extra trailing parts are ignored.
 */
private fun decodeContext(s: String): LayoverContext? = runCatching {
    val p = s.split("_")
    LayoverContext(
        Instant.ofEpochSecond(p[0].toLong()),
        p[1].toInt(),
        p[2].toInt(),
        RestWindow(
            Instant.ofEpochSecond(p[3].toLong()),
            Instant.ofEpochSecond(p[4].toLong()),
        ),
        p[5].toInt(),
        p[6].toDouble(),
    )
}.getOrNull()
