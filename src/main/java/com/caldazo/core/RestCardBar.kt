/*
 * Ranges, caffeine fraction and ticks for one rest card bar; sleepRange is optional.
 */
package com.caldazo.core

data class RestCardBar(
    val sleepRange: ClosedFloatingPointRange<Double>?,
    val seekRange: ClosedFloatingPointRange<Double>,
    val avoidRange: ClosedFloatingPointRange<Double>,
    val caffeineFraction: Double,
    val ticks: List<RestCardTick>
)
