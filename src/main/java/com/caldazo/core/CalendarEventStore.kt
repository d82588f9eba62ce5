/*
 * Declares what a calendar backend supplies for sync: reading existing events, adding, updating or
 * removing by provider ID, and finalizing with results.
 */
package com.caldazo.core

interface CalendarEventStore<ProviderID, EventPlan : CalendarSyncPlan> {
    suspend fun fetchExisting(): List<CalendarSyncExistingEvent<ProviderID>>
    suspend fun add(plan: EventPlan)
    suspend fun update(plan: EventPlan, id: ProviderID)
    suspend fun remove(id: ProviderID)
    suspend fun finalize(results: List<CalendarActionResult<ProviderID>>)
}
