/*
 * Errors thrown by the applier; RefusedEmpty means an empty plan list.
 */
package com.caldazo.core

internal sealed class CalendarSyncApplierError(message: String) : Exception(message) {
    data object RefusedEmpty : CalendarSyncApplierError("refusedEmpty")
}
