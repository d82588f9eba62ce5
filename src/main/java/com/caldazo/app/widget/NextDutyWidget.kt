package com.caldazo.app.widget

import android.content.Context
import androidx.compose.runtime.produceState
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition

/**
 * Home-screen "next duty" widget. The state key `refreshTick` forces the shown duty to be
 * reloaded when it changes.
 */
class NextDutyWidget : GlanceAppWidget() {

    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loaded before composition so the first frame already shows a duty rather than waiting on
        // produceState.
        val initial = load(context)
        provideContent {
            val prefs = currentState<Preferences>()
            val tick = prefs[REFRESH_TICK]
            // Keyed on tick: a new value restarts the producer and reloads, while an unchanged or
            // absent tick keeps the current snapshot.
            val snapshot = produceState(initial, tick) { value = load(context) }
            NextDutyContent(snapshot.value.first, snapshot.value.second)
        }
    }

    companion object {
        internal val REFRESH_TICK = longPreferencesKey("refreshTick")
    }
}
