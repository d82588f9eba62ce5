/*
 * Holds compile-time string constants used as debug-only key names.
 */
package com.caldazo.app.plan

/** Debug-only keys. */
object DebugKey {
    /**
     * Each value is "debug." followed by the constant's name.
     */
    const val synthConfirmDuty = "debug.synthConfirmDuty"
    const val synthEnrich = "debug.synthEnrich"
}
