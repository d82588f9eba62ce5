package com.caldazo.core

/** Outcome of one calendar operation; it [succeeded] when there is no [error]. */
data class CalendarActionResult<ProviderID>(
    val kind: CalendarActionKind,
    val stableID: String?,
    val providerID: ProviderID?,
    val error: Throwable?,
) {
    /**
     * Depends only on error; the IDs may still be null.
     */
    val succeeded: Boolean get() = error == null
}
