package com.caldazo.core

/** Capacity 与 isPF 的组合结果。 */
data class CapacityFromStoredResult(
    val capacity: AfterLandingDerive.Capacity,
    val isPF: Boolean,
)
