package com.caldazo.core

/**
 * Everything one calendar day cell paints: a glance-level [kind] for the tint and the items the
 * cell shows as text lines.
 */
data class PlanDayCell(
    var kind: PlanDutyKind,
    /** The painted items. */
    var items: List<PlanDayItem> = emptyList(),
)
