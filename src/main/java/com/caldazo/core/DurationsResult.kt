/*
 * Carries eight integer duration totals, one per flight-time category.
 */
package com.caldazo.core

data class DurationsResult(val multiPilot: Int, val xc: Int, val ifr: Int, val ifrActual: Int, val ifrSimulated: Int, val pic: Int, val sic: Int, val picus: Int)
