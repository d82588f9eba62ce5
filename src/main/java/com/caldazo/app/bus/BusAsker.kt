package com.caldazo.app.bus

/**
 * Asks the user for a credential. [failedBefore] is true when the last credential was rejected,
 * and [forgotSaved] when a remembered password was deleted because of that rejection. Returns
 * null when the prompt was dismissed, aborting the rest of the refresh.
 */
internal interface BusAsker {
    /**
     * Each non-null answer becomes the session credential and is sent on the next read.
     */
    suspend fun ask(failedBefore: Boolean, forgotSaved: Boolean): BusAnswer?
}
