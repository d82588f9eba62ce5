/*
 * Builds the sync action lists from a diff keyed by stable ID, so the result depends on input
 * order, window filtering and the keep set.
 */
package com.caldazo.core

/**
 * Diffs the desired stable IDs inside the window against the existing events
 * and sorts them into add, update, remove and unchanged actions.
 */
object CalendarSyncPlanner {
    fun <ProviderID> actions(
        desiredStableIDs: List<String>,
        desiredContent: Map<String, CalendarEventContent> = emptyMap(),
        existing: List<CalendarSyncExistingEvent<ProviderID>>,
        window: SyncMonthWindow = SyncMonthWindow.all,
        keepStableIDs: Set<String> = emptySet(),
    ): CalendarSyncActions<ProviderID> {
        val desired = desiredStableIDs.filter { window.contains(it) }
        // Existing events with no stable ID, or outside the window, never reach a bucket, so they
        // are never updated or removed.
        val buckets = linkedMapOf<String, MutableList<CalendarSyncExistingEvent<ProviderID>>>()
        val existingOrder = mutableListOf<String>()
        for (event in existing) {
            val id = event.stableID ?: continue
            if (!window.contains(id)) continue
            // Records first-seen order so that leftover removals follow the order of the existing
            // list.
            if (buckets[id] == null) existingOrder += id
            buckets.getOrPut(id) { mutableListOf() } += event
        }
        val add = mutableListOf<String>()
        val update = mutableListOf<CalendarSyncUpdate<ProviderID>>()
        val remove = mutableListOf<ProviderID>()
        val unchanged = mutableListOf<String>()
        for (id in desired) {
            // Taking the bucket out of the map means a repeated desired ID finds nothing and lands
            // in add.
            val bucket = buckets.remove(id)
            if (bucket == null) {
                add += id
                continue
            }
            val current = bucket.removeAt(0)
            val wanted = desiredContent[id]
            val actual = current.content
            // Missing content on either side counts as changed, so the event is updated.
            if (wanted != null && actual != null && wanted.isSameEvent(actual)) {
                unchanged += id
            } else {
                update += CalendarSyncUpdate(stableID = id, providerID = current.providerID)
            }
            // Extra events sharing a desired ID are removed; for example, existing A(p1) and A(p2)
            // with desired A use p1 and remove p2.
            remove += bucket.map { it.providerID }
        }
        for (id in existingOrder) {
            // Desired IDs have already lost their bucket, so only undesired ones reach this point,
            // and kept IDs survive.
            if (id in keepStableIDs) continue
            val bucket = buckets[id] ?: continue
            remove += bucket.map { it.providerID }
        }
        return CalendarSyncActions(add, update, remove, unchanged)
    }
}
