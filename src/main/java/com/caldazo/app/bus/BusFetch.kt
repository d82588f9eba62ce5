package com.caldazo.app.bus

/** The outcome of one [BusSignInFlow.fetch]. */
internal sealed interface BusFetch {
    /**
     * The page body as read; fetch returns on the first page.
     */
    data class Html(val html: String) : BusFetch

    /** The asker was dismissed. */
    data object Cancelled : BusFetch

    /** No page could be read. */
    data object Failed : BusFetch
}
