package com.caldazo.app.bus

/**
 * The decisions behind one pull to refresh. The page is read with the session credential or the
 * stored password; when it is rejected or a sign-in is needed, the user is asked and the read is
 * tried again, until a page comes back, the read fails, or the prompt is dismissed.
 */
internal class BusSignInFlow(
    private val store: BusPasswordStore,
    private val loginID: () -> String,
    private val transport: BusTransport,
    private val asker: BusAsker,
) {
    private var session: BusCredential? = null
    /**
     * Password the user chose to save, held until a page comes back; only accepted stores it.
     */
    private var pendingSave: String? = null

    /** Whether a credential is at hand to try without asking. */
    val hasQuietCredential: Boolean get() = session != null || !store.get().isNullOrEmpty()

    suspend fun fetch(date: String): BusFetch {
        // An empty stored password counts as none, so the read goes out without a credential.
        var credential = session ?: store.get()?.takeIf { it.isNotEmpty() }?.let { BusCredential(loginID(), it) }
        // No retry limit: the loop ends only on a page, a failure or a dismissed prompt.
        while (true) {
            when (val result = transport.read(date, credential)) {
                is BusAttempt.Page -> return BusFetch.Html(result.html)
                BusAttempt.Failed -> return BusFetch.Failed
                BusAttempt.Rejected, BusAttempt.NeedsSignIn -> {
                    // NeedsSignIn keeps the session and the stored password; only a rejection
                    // spends them.
                    val failedBefore = result is BusAttempt.Rejected
                    var hadRemembered = false
                    if (failedBefore) {
                        // A rejected credential is spent: drop the session and the unsaved
                        // password, and forget the stored copy if there is one.
                        session = null
                        pendingSave = null
                        hadRemembered = store.get() != null
                        if (hadRemembered) store.delete()
                    }
                    // After a rejection, session and store are both cleared, so a dismissed prompt
                    // leaves the next fetch without a credential.
                    val answer = asker.ask(failedBefore, hadRemembered) ?: return BusFetch.Cancelled
                    if (answer.save) pendingSave = answer.credential.password
                    else {
                        pendingSave = null
                        // Declining to save also forgets any stored password.
                        store.delete()
                    }
                    session = answer.credential
                    credential = answer.credential
                }
            }
        }
    }

    /** Store a pending password once it has worked. */
    fun accepted() {
        pendingSave?.let { store.save(it) }
        pendingSave = null
    }
}
