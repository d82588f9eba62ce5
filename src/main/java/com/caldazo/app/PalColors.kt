package com.caldazo.app

import androidx.compose.ui.graphics.Color

/** Color tokens. */
class PalColors(
    val bg: Color, val ink: Color, val ink2: Color, val muted: Color, val faint: Color,
    val card: Color, val card2: Color, val hairline: Color, val glassStroke: Color, val segbg: Color,
    val segactive: Color, val green: Color, val greenBG: Color, val amber: Color, val amberBG: Color,
    val red: Color, val redBG: Color, val blue: Color,
    // Duty event-type palette.
    val dutyJade: Color, val dutyBlue: Color, val dutyCoral: Color,
    val dutyAmber: Color, val dutyViolet: Color, val dutyGraphite: Color,
)
