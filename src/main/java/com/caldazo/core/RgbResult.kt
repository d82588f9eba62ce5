package com.caldazo.core

/** An RGB color. */
data class RgbResult(val r: Int, val g: Int, val b: Int)
