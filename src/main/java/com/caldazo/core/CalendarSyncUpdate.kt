package com.caldazo.core

/** StableID ↔ 供应商 ID 的一对。 */
data class CalendarSyncUpdate<ProviderID>(
    var stableID: String,
    var providerID: ProviderID,
)
