/*
 * Pairs an optional rest window with an optional reason string.
 */
package com.caldazo.core

data class OverlapResult(
    val window: RestWindow?,
    val reason: String?
)
