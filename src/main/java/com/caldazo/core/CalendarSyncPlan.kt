/*
 * Contract for one planned event: a required stable ID, and content that defaults to null.
 */
package com.caldazo.core

interface CalendarSyncPlan {
    val stableID: String
    val content: CalendarEventContent?
        get() = null
}
