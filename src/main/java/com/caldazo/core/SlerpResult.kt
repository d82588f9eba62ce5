package com.caldazo.core

/** A point on the great circle, in degrees. */
data class SlerpResult(val lat: Double, val lon: Double)
