package com.caldazo.core

/**
 * One calendar event found in the read window.
 */
data class CalendarSyncExistingEvent<ProviderID>(
    var providerID: ProviderID,
    var stableID: String?,
    var content: CalendarEventContent? = null,
)
