package com.caldazo.app

import androidx.compose.ui.unit.dp

/** Spacing scale in dp. */
object Space {
    /**
     * Steps grow by 4dp up to l, then by 8dp to xl.
     */
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
