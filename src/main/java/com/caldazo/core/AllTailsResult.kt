package com.caldazo.core

/** Pairs an aircraft tail with its model, if known. */
data class AllTailsResult(val tail: String, val model: String?)
