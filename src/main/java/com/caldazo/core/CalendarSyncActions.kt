/*
 * Planner output: stable IDs to add, updates with provider IDs, provider IDs to remove and
 * unchanged stable IDs, with unchanged defaulting to empty.
 */
package com.caldazo.core

data class CalendarSyncActions<ProviderID>(
    var add: List<String>,
    var update: List<CalendarSyncUpdate<ProviderID>>,
    var remove: List<ProviderID>,
    var unchanged: List<String> = emptyList(),
)
