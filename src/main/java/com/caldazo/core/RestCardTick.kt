/*
 * A timeline tick: its label and its fractional position along the span.
 */
package com.caldazo.core

data class RestCardTick(val label: String, val fraction: Double)
