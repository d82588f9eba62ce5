package com.caldazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.caldazo.core.HexColor
import kotlin.math.roundToInt

/**
 * The duty kind → color store.
 *
 * Stored as a hex color under [DutySlot.storageKey] in the persisted [Settings].
 * Empty or unparsable → the slot's built-in default. "Reset to Defaults" deletes
 * every slot's key.
 */
internal object DutyColorStore {

    /**
     * The slot's stored color, or its built-in default when none is stored.
     */
    @Composable
    fun color(slot: DutySlot, settings: Settings): Color {
        // An empty stored string counts as no color and gets the same fallback as a failed parse.
        val hex = settings.getString(slot.storageKey).ifEmpty { null }
        val stored = hex?.let { HexColor.rgb(it) }
        return if (stored != null) {
            Color(
                red = stored.r,
                green = stored.g,
                blue = stored.b,
            )
        } else {
            slot.defaultColor
        }
    }

    /** Persist the chosen color as hex under the slot's key. */
    fun setColor(color: Color, slot: DutySlot, settings: Settings) {
        // Channels are 0–1 floats scaled to 0–255 and rounded, e.g. 0.5 → 127.5 → 128. Alpha is
        // not written, so read-back colors are opaque.
        settings.putString(slot.storageKey, HexColor.hex((color.red * 255f).roundToInt(), (color.green * 255f).roundToInt(), (color.blue * 255f).roundToInt()))
    }

    /** "Reset to Defaults": delete every slot's customized color so each falls back to its built-in default. */
    fun reset(settings: Settings) {
        // Removing the keys means color() returns defaultColor for every slot.
        for (slot in DutySlot.entries) settings.remove(slot.storageKey)
    }
}
