/*
 * Gives named UI colors through one object whose getters look up the active palette via LocalPal
 * at each read, so callers write Pal.ink instead of reaching into the palette. All but one getter
 * are composable and readable only inside composition; blueSolid is a plain value.
 */
package com.caldazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Theme-aware color access. */
object Pal {
    /**
     * Each getter reads LocalPal.current on every access rather than caching it, so a different
     * palette provided higher in the tree changes what these return.
     */
    val bg: Color @Composable get() = LocalPal.current.bg
    val ink: Color @Composable get() = LocalPal.current.ink
    val ink2: Color @Composable get() = LocalPal.current.ink2
    val muted: Color @Composable get() = LocalPal.current.muted
    val faint: Color @Composable get() = LocalPal.current.faint
    val card: Color @Composable get() = LocalPal.current.card
    val card2: Color @Composable get() = LocalPal.current.card2
    val hairline: Color @Composable get() = LocalPal.current.hairline
    val glassStroke: Color @Composable get() = LocalPal.current.glassStroke
    val segbg: Color @Composable get() = LocalPal.current.segbg
    val segactive: Color @Composable get() = LocalPal.current.segactive
    val green: Color @Composable get() = LocalPal.current.green
    val greenBG: Color @Composable get() = LocalPal.current.greenBG
    val amber: Color @Composable get() = LocalPal.current.amber
    val amberBG: Color @Composable get() = LocalPal.current.amberBG
    val red: Color @Composable get() = LocalPal.current.red
    val redBG: Color @Composable get() = LocalPal.current.redBG
    val blue: Color @Composable get() = LocalPal.current.blue
    /**
     * Unlike its neighbors, this color is not taken from LocalPal, so it stays the same under
     * every palette and can be read outside composable code.
     */
    val blueSolid: Color = rgb(0x2E6FC7)

    val dutyJade: Color @Composable get() = LocalPal.current.dutyJade
    val dutyBlue: Color @Composable get() = LocalPal.current.dutyBlue
    val dutyCoral: Color @Composable get() = LocalPal.current.dutyCoral
    val dutyAmber: Color @Composable get() = LocalPal.current.dutyAmber
    val dutyViolet: Color @Composable get() = LocalPal.current.dutyViolet
    val dutyGraphite: Color @Composable get() = LocalPal.current.dutyGraphite
}
