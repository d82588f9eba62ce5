package com.caldazo.app

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text token: size, weight and an optional monospace family; the style is built once
 * and always uses tabular digits.
 */
class TextToken(val size: Float, val weight: FontWeight = FontWeight.Normal, val mono: Boolean = false) {
    /**
     * sans and mono differ only in the family they select.
     */
    companion object {
        fun sans(size: Float, weight: FontWeight = FontWeight.Normal) = TextToken(size, weight, mono = false)
        fun mono(size: Float, weight: FontWeight = FontWeight.Normal) = TextToken(size, weight, mono = true)
    }
    /**
     * Built once at construction; size, weight and mono are vals, so the style never goes stale.
     */
    val style: TextStyle = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
        // tabular digits for numeric UI
        fontFeatureSettings = "tnum"
    )
}
