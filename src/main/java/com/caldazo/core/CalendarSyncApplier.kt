/*
 * Applies a list of event plans to a store. It reads the existing events, has CalendarSyncPlanner
 * choose adds, updates and removals, and runs them in that order. Each attempted action produces
 * one outcome. A failing action is recorded with its exception and the rest still run, while
 * cancellation is rethrown at once. The store then gets every outcome through finalize, and the
 * report pairs those outcomes with the unchanged count.
 */
package com.caldazo.core

import java.util.concurrent.CancellationException

internal object CalendarSyncApplier {
    suspend fun <ProviderID, EventPlan : CalendarSyncPlan> apply(
        plans: List<EventPlan>,
        store: CalendarEventStore<ProviderID, EventPlan>,
        window: SyncMonthWindow = SyncMonthWindow.all,
        keepStableIDs: Set<String> = emptySet(),
    ): CalendarSyncReport<ProviderID> {
        // An empty plan list fails here, before fetchExisting, so the store is neither read nor
        // changed.
        if (plans.isEmpty()) throw CalendarSyncApplierError.RefusedEmpty

        val existing = store.fetchExisting()
        // Every plan counts as desired by stable ID, but only plans with non-null content add an
        // entry to desiredContent.
        val actions =
            CalendarSyncPlanner.actions(
                desiredStableIDs = plans.map { it.stableID },
                desiredContent = plans.mapNotNull { plan -> plan.content?.let { plan.stableID to it } }.toMap(),
                existing = existing,
                window = window,
                keepStableIDs = keepStableIDs,
            )
        val outcomes = mutableListOf<CalendarActionResult<ProviderID>>()
        // associateBy keeps the last plan when stable IDs repeat.
        val plansByID = plans.associateBy { it.stableID }

        for (stableID in actions.add) {
            // An add ID with no matching plan is skipped and gets no outcome.
            val plan = plansByID[stableID] ?: continue
            try {
                store.add(plan)
                outcomes += CalendarActionResult(CalendarActionKind.add, stableID, null, null)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                outcomes += CalendarActionResult(CalendarActionKind.add, stableID, null, exception)
            }
        }

        for (update in actions.update) {
            val plan = plansByID[update.stableID] ?: continue
            try {
                store.update(plan, update.providerID)
                outcomes +=
                    CalendarActionResult(
                        CalendarActionKind.update,
                        update.stableID,
                        update.providerID,
                        null,
                    )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                outcomes +=
                    CalendarActionResult(
                        CalendarActionKind.update,
                        update.stableID,
                        update.providerID,
                        exception,
                    )
            }
        }

        for (providerID in actions.remove) {
            try {
                store.remove(providerID)
                // Removals have only a provider ID, so their outcomes carry a null stable ID.
                outcomes += CalendarActionResult(CalendarActionKind.remove, null, providerID, null)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                outcomes += CalendarActionResult(CalendarActionKind.remove, null, providerID, exception)
            }
        }

        // Failed actions still reach finalize, but a rethrown cancellation skips it.
        store.finalize(outcomes)
        return CalendarSyncReport(outcomes, actions.unchanged.size)
    }
}
