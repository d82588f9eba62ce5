/*
 * Wraps SharedPreferences so Compose UI can read settings and recompose after writes. Every getter
 * reads a snapshot-state counter before reading prefs, so a composable that calls it depends on
 * the counter. Every put or remove applies the edit and then increments the counter, which
 * invalidates those readers. The typed properties and setup go through the same getters and
 * setters, so they subscribe the same way.
 */
package com.caldazo.app

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.caldazo.core.PilotSetup

/**
 * SharedPreferences wrapper observable from Compose. Reads subscribe to a change counter
 * held in snapshot state, so composables that read a value recompose after a write.
 */
class Settings(private val prefs: SharedPreferences) {
    /**
     * Only the change of this value matters. apply updates the in-memory prefs before it returns,
     * so a recomposition caused by the increment reads the new value.
     */
    private var changes by mutableIntStateOf(0)
    private fun observe() = changes   // read inside composables to subscribe

    // preference keys
    object Key {
        const val companyID = "pilot.companyID"
        const val name = "pilot.name"
        const val base = "pilot.base"
        const val escrowPIIPurged = "escrow.piiPurged.v1"
        const val ideAutoOpen = "ide.autoOpen"
        const val planViewMode = "plan.viewMode"
        const val planMonth = "plan.month"
        const val importLastDuration = "import.lastDuration"
        const val busLoginID = "bus.loginID"
        const val busRememberPassword = "bus.rememberPassword"
        const val exportCalendarID = "export.calendarID"
        const val exportProvider = "export.provider"
        const val exportLastSync = "export.lastSync"
        const val habitualSleepMinutes = "pilot.habitualSleepMinutes"
        const val habitualWakeMinutes = "pilot.habitualWakeMinutes"
        /**
         * Builds per-id keys; for example, hintDismissed("x") gives "hint.dismissed.x".
         */
        fun hintDismissed(id: String) = "hint.dismissed.$id"
        fun dutyColor(slot: String) = "dutyColor.$slot"
    }

    fun getString(key: String, default: String = ""): String {
        // A null result falls back to default. If the key holds a value of another type, the typed
        // getter throws ClassCastException.
        observe(); return prefs.getString(key, default) ?: default
    }
    fun getBoolean(key: String, default: Boolean = false): Boolean {
        observe(); return prefs.getBoolean(key, default)
    }
    fun getInt(key: String, default: Int = 0): Int {
        observe(); return prefs.getInt(key, default)
    }

    /**
     * Each write uses its own editor, so a batch of puts becomes separate commits, each with its
     * own counter bump.
     */
    fun putString(key: String, value: String) { prefs.edit().putString(key, value).apply(); changes++ }
    fun putBoolean(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply(); changes++ }
    fun putInt(key: String, value: Int) { prefs.edit().putInt(key, value).apply(); changes++ }
    fun remove(key: String) { prefs.edit().remove(key).apply(); changes++ }

    var companyID: String
        get() = getString(Key.companyID); set(v) = putString(Key.companyID, v)
    var pilotName: String
        get() = getString(Key.name); set(v) = putString(Key.name, v)
    var base: String
        get() = getString(Key.base, "TPE"); set(v) = putString(Key.base, v)
    var escrowPIIPurged: Boolean
        get() = getBoolean(Key.escrowPIIPurged); set(v) = putBoolean(Key.escrowPIIPurged, v)

    /**
     * Builds a new PilotSetup on each access.
     */
    val setup: PilotSetup get() = PilotSetup(companyID, pilotName, base)
}
