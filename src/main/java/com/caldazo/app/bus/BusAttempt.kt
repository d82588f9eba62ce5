package com.caldazo.app.bus

/** What one read of the bus schedule page came back with. */
sealed interface BusAttempt {
    /**
     * Only produced when every sign-in question was answered with a credential.
     */
    data class Page(val html: String) : BusAttempt

    /** The credential given was rejected. */
    data object Rejected : BusAttempt

    /** A sign-in was asked for and there was no credential to give. */
    data object NeedsSignIn : BusAttempt

    /** No page came back. */
    data object Failed : BusAttempt
}
