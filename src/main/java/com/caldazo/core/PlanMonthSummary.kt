package com.caldazo.core

/** day → cell */
data class PlanMonthSummary(var dayCells: Map<Int, PlanDayCell> = emptyMap())
