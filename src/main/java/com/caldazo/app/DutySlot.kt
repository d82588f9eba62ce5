package com.caldazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.caldazo.core.PlanDutyKind

/**
 * A user-adjustable color slot, keyed to a PlanDuty kind. The flight slot is split
 * two ways: operating vs positioning.
 */
enum class DutySlot(val label: String) {
    /**
     * Constant names feed storageKey, so renaming one loses its saved color.
     */
    flightOperating("Flight — Operating"),
    flightPositioning("Flight — Positioning"),
    standby("Standby"),
    ground("Ground / Training"),
    sim("Sim"),
    dayoff("Day off / Leave"),
    ;

    /** The built-in default color. */
    val defaultColor: Color
        @Composable
        get() = when (this) {
            flightOperating -> Pal.dutyJade
            flightPositioning -> Pal.dutyBlue
            standby -> Pal.dutyCoral
            ground -> Pal.dutyAmber
            sim -> Pal.dutyViolet
            dayoff -> Pal.dutyGraphite
        }

    /** The key the customized color is persisted under. */
    val storageKey: String get() = Settings.Key.dutyColor(name)

    companion object {
        /**
         * Mapping from (kind, loggable): flights split by whether they are loggable,
         * leave and day off share one slot.
         */
        fun of(kind: PlanDutyKind, loggable: Boolean): DutySlot = when (kind) {
            // A non-loggable flight maps to positioning, e.g. flight with loggable=false →
            // flightPositioning.
            PlanDutyKind.flight -> if (loggable) DutySlot.flightOperating else DutySlot.flightPositioning
            PlanDutyKind.standby -> standby
            PlanDutyKind.ground -> ground
            PlanDutyKind.sim -> sim
            // Leave and day off share one color. loggable is ignored for every kind except flight.
            PlanDutyKind.leave, PlanDutyKind.dayoff -> dayoff
            // Unknown days are not expected here; log the error and fall back to day off.
            PlanDutyKind.unknown -> {
                android.util.Log.e(
                    "CaldaZo",
                    "DutySlot: .unknown reached the color store; the review-flag short-circuit drifted",
                )
                dayoff
            }
        }
    }
}
