package com.caldazo.core

/** Stripped HTML and the number of removed crew cards. */
data class StripCrewCardsResult(
    val html: String,
    val removed: Int
)
