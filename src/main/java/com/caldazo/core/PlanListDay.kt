package com.caldazo.core

/** One day of the plan list with its duties in priority order. */
data class PlanListDay(var day: Int, var duties: List<PlanDuty>)
