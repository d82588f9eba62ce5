package com.caldazo.core

/** One `label value (annotation)` row of the plan card. */
data class PlanCardRow(
    val label: String,
    val value: String,
    /** Optional secondary line. */
    val annotation: String? = null,
)
