package com.caldazo.app.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Manifest entry point for [NextDutyWidget] (home-screen "Next Duty" widget). */
class NextDutyWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Glance renders and updates this receiver's widgets through this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = NextDutyWidget()
}
