package com.caldazo.app.bus

/**
 * One read of the bus schedule page for [date], signing in with [credential] when a sign-in is
 * asked for.
 */
interface BusTransport {
    /**
     * Called again after each answer; credential is null when none is known.
     */
    suspend fun read(date: String, credential: BusCredential?): BusAttempt
}
