/*
 * Builds four fixed vector icons once, when PlanIcons is first accessed. Each icon is a single
 * filled path on a 24x24 viewport. One private helper does all the construction, and each public
 * property passes it a name and path data.
 */
package com.caldazo.app.plan

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Icons for the plan panels, built as local ImageVectors from SVG path data
 * on a 24x24 viewport.
 */
object PlanIcons {

    /**
     * The viewport matches the 24dp default size, so one path unit equals one dp. The fill is
     * solid black with the NonZero rule.
     */
    private fun glyph(name: String, pathData: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = addPathNodes(pathData),
                pathFillType = PathFillType.NonZero,
                fill = SolidColor(Color.Black)
            ).build()

    val minus = glyph(
        "Minus",
        "M19,13H5v-2h14v2z"
    )

    val clock = glyph(
        "Clock",
        "M11.99,2C6.47,2 2,6.48 2,12s4.47,10 9.99,10C17.52,22 22,17.52 22,12S17.52,2 11.99,2zM12,20c-4.42,0 -8,-3.58 -8,-8s3.58,-8 8,-8 8,3.58 8,8 -3.58,8 -8,8zM12.5,7H11v6l5.25,3.15 0.75,-1.23 -4.5,-2.67z"
    )

    /**
     * Before parsing, replace rewrites the single "1.970," token in the path string to "1.97,",
     * which is the same number.
     */
    val people = glyph(
        "People",
        "M16,11c1.66,0 2.99,-1.34 2.99,-3S17.66,5 16,5c-1.66,0 -3,1.34 -3,3s1.34,3 3,3zM8,11c1.66,0 2.99,-1.34 2.99,-3S9.66,5 8,5C6.34,5 5,6.34 5,8s1.34,3 3,3zM8,13c-2.33,0 -7,1.17 -7,3.5V19h14v-2.5c0,-2.33 -4.67,-3.5 -7,-3.5zM16,13c-0.29,0 -0.62,0.02 -0.97,0.05 1.16,0.84 1.970,1.97 1.97,3.45V19h6v-2.5c0,-2.33 -4.67,-3.5 -7,-3.5z".replace("1.970,", "1.97,")
    )

    val airplane = glyph(
        "Airplane",
        "M2.5,19h19v2h-19zM22.07,9.64c-0.21,-0.8 -1.04,-1.28 -1.84,-1.06L14.92,10l-6.9,-6.43 -1.93,0.51 4.14,7.17 -4.97,1.33 -1.97,-1.54 -1.45,0.39 1.82,3.16 0.77,1.33 1.6,-0.43 5.31,-1.42 4.35,-1.16L21,11.49c0.81,-0.23 1.28,-1.05 1.07,-1.85z"
    )
}
