package com.caldazo.app.widget

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Writes the current time into every Glance widget's state and then
 * updates the widget, so its content is rebuilt from current data.
 *
 * Fire-and-forget: the update itself is async and best-effort.
 * Failures are logged and otherwise ignored.
 */
object WidgetRefresh {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later requests can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun request(context: Context) {
        // Only the application context is captured, because the launched work can outlive the
        // caller's context.
        val app = context.applicationContext
        scope.launch {
            runCatching {
                val widget = NextDutyWidget()
                val manager = GlanceAppWidgetManager(app)
                // With no placed widgets the list is empty and nothing is written or updated.
                manager.getGlanceIds(NextDutyWidget::class.java).forEach { id ->
                    updateAppWidgetState(app, id) { prefs ->
                        prefs[NextDutyWidget.REFRESH_TICK] = System.currentTimeMillis()
                    }
                    // Runs after the state write, so the rebuild sees the new tick.
                    widget.update(app, id)
                }
            }.onFailure { error ->
                Log.e("CaldaZo", "widget refresh failed", error)
            }
        }
    }
}
