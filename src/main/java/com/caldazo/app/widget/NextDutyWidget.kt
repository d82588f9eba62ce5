/*
 * Renders a home-screen widget that shows the next duty. provideGlance loads once before
 * composing, then produceState reloads whenever the stored refreshTick value changes. load
 * captures the clock and reads upcoming duties from the app database on the IO dispatcher, and
 * nextDuty keeps the first duty whose end is still ahead. NextDutyContent draws either an empty
 * state or the duty's title, route, report time and countdown, and a tap anywhere opens
 * MainActivity. Database or read failures are logged and shown as the empty state.
 */
package com.caldazo.app.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.caldazo.app.CaldaZoApp
import com.caldazo.app.DarkPal
import com.caldazo.app.LightPal
import com.caldazo.app.MainActivity
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.NextDutySnapshot
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Home-screen "next duty" widget. The state key `refreshTick` forces the shown duty to be
 * reloaded when it changes.
 */
class NextDutyWidget : GlanceAppWidget() {

    /**
     * Preferences-backed state is what lets currentState expose the refresh tick below.
     */
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loading before provideContent means the first frame already has data instead of a blank
        // widget.
        val initial = load(context)
        provideContent {
            val prefs = currentState<Preferences>()
            val tick = prefs[REFRESH_TICK]
            // Keyed on tick, the producer runs on first composition and again on every tick
            // change, including the change from null to a first value.
            val snapshot = produceState(initial, tick) { value = load(context) }
            NextDutyContent(snapshot.value.first, snapshot.value.second)
        }
    }

    companion object {
        internal val REFRESH_TICK = longPreferencesKey("refreshTick")
    }
}

/** Loads the next duty off the main thread, paired with the clock captured before the read. */
internal suspend fun load(context: Context): Pair<NextDutySnapshot.Duty?, Instant> {
    // The same instant is used to filter duties and later to compute the countdown, so both agree.
    val now = Instant.now()
    val duty = withContext(Dispatchers.IO) { nextDuty(context, now) }
    return duty to now
}

/** First upcoming duty whose end hasn't passed, or null. */
private fun nextDuty(context: Context, now: Instant): NextDutySnapshot.Duty? {
    // appDB is a Result, and a failure returns null from nextDuty after logging.
    val db = (context.applicationContext as CaldaZoApp).appDB.getOrElse {
        android.util.Log.e("CaldaZo", "widget: database unavailable", it)
        return null
    }
    return try {
        // Keep yesterday so a duty still in progress (report ≈ 12h ago) isn't cut off. ISO date prefix.
        val floor = now.minus(Duration.ofDays(1)).toString().take(10)
        val duties = db.queue.read { LogbookEntryRepository.fetchUpcomingDuties(floor, db = it) }
        val snapshot = NextDutySnapshot.build(duties, now)
        // A duty with neither a parseable end nor a parseable report counts as never ending
        // (Instant.MAX), so it is kept.
        snapshot.duties.firstOrNull { (endOf(it) ?: Instant.MAX) > now }
    } catch (t: Throwable) {
        android.util.Log.e("CaldaZo", "widget: reading duties failed", t)
        null
    }
}

// End = stored end, else report + a 12 h nominal duty day.
private fun endOf(d: NextDutySnapshot.Duty): Instant? = d.endUTC?.let(::parseIso) ?: d.reportUTC?.let(::parseIso)?.plusSeconds(12 * 3600)

/** ISO-8601 string → Instant, or null if it doesn't parse. */
private fun parseIso(s: String): Instant? = runCatching { Instant.parse(s) }.getOrNull()

/**
 * Report at or before now gives "Under way". For 1565 minutes ahead, d=1, h=125/60=2 and m=5,
 * which gives "in 1 d 2 hr", because minutes are dropped once days are shown. toMinutes truncates,
 * so 59 s gives "in 0 min".
 */
private fun countdown(report: Instant, now: Instant): String {
    if (!report.isAfter(now)) return "Under way"
    val total = Duration.between(now, report).toMinutes()
    val d = total / 1440
    val h = (total % 1440) / 60
    val m = total % 60
    return "in " + when {
        d > 0 -> "$d d $h hr"
        h > 0 -> "$h hr $m min"
        else -> "$m min"
    }
}

/**
 * The widget picks the light or dark color depending on the system day/night mode.
 */
private fun pair(light: Color, dark: Color) = ColorProvider(day = light, night = dark)

@Composable
internal fun NextDutyContent(duty: NextDutySnapshot.Duty?, now: Instant) {
    val ink = pair(LightPal.ink, DarkPal.ink)
    val muted = pair(LightPal.muted, DarkPal.muted)
    Column(
        GlanceModifier
            .fillMaxSize()
            .background(pair(LightPal.card, DarkPal.card))
            .cornerRadius(20.dp)
            .padding(12.dp)
            .clickable(actionStartActivity(Intent(LocalContext.current, MainActivity::class.java))),
        verticalAlignment = Alignment.Top,
    ) {
        // A null duty covers both "nothing upcoming" and every logged failure in nextDuty.
        if (duty == null) {
            Text(
                "No upcoming duty", style = TextStyle(
                    ink,
                    16.sp,
                    FontWeight.Bold
                )
            )
            Spacer(GlanceModifier.height(2.dp))
            Text("Open EagleCrew to import your schedule.", style = TextStyle(muted, 12.sp))
        } else {
            Text("NEXT DUTY", style = TextStyle(muted, 11.sp, FontWeight.Bold))
            Spacer(GlanceModifier.height(4.dp))
            Text(
                duty.title, style = TextStyle(
                    ink,
                    24.sp,
                    FontWeight.Medium,
                    fontFamily = FontFamily.Monospace
                ), maxLines = 1
            )
            duty.route?.let {
                Text(
                    it, style = TextStyle(
                        ink,
                        14.sp,
                        fontFamily = FontFamily.Monospace
                    ), maxLines = 1
                )
            }
            // The weighted spacer takes up the remaining height, which pushes the report lines to
            // the bottom of the card.
            Spacer(GlanceModifier.defaultWeight())
            // When reportLocal is null, the line reads "Report —".
            Text(
                "Report ${duty.reportLocal ?: "—"}",
                style = TextStyle(ink, 13.sp, FontWeight.Bold),
                modifier = GlanceModifier.fillMaxWidth(),
            )
            // The countdown appears only if reportUTC parses. It uses the now captured by load, so
            // it reflects the last load rather than the moment of rendering.
            duty.reportUTC?.let { parseIso(it) }?.let { report ->
                Text(countdown(report, now), style = TextStyle(muted, 12.sp))
            }
        }
    }
}
