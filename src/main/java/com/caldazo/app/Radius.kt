/*
 * Corner radius sizes in density-independent pixels, smallest to largest.
 */
package com.caldazo.app

import androidx.compose.ui.unit.dp

object Radius {
    val sm = 9.dp
    val md = 13.dp
    val lg = 16.dp
    val hero = 22.dp
}
