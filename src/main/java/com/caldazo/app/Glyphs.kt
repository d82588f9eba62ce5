/*
 * Gives the material icons the app reuses short shared names, and adds one composable that draws
 * the flight icon turned a quarter turn.
 */
package com.caldazo.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** The Crew Bus tab's icon. */
val BusIcon = Icons.Filled.DirectionsBus

/** Shared glyphs, from the material icon set. */
object Glyphs {
    val arrowDownCircle = Icons.Filled.ArrowCircleDown
    /**
     * This is the same icon as the top-level BusIcon, so the tab bar and other screens show the
     * same bus.
     */
    val bus = Icons.Filled.DirectionsBus
    val moon = Icons.Filled.Bedtime
    val seal = Icons.Filled.Verified
    val sealOutline = Icons.Outlined.Verified

    /** A plane pointing right, from departure to arrival. */
    @Composable
    fun PlaneRight(size: Dp, tint: Color) {
        // The icon is sized first and then rotated 90 degrees clockwise about its centre, so it
        // stays inside the same square. The null content description makes it decorative to
        // accessibility services.
        Icon(Icons.Filled.Flight, contentDescription = null, modifier = Modifier.size(size).rotate(90f), tint = tint)
    }
}
