package com.caldazo.app.bus

/**
 * Answers the sign-in questions of one page read. The first question gets the credential, if
 * there is one; without one the read needs a sign-in, and any later question means the
 * credential was rejected.
 */
internal class BusPageSignIn(private val credential: BusCredential?) {
    private var questions = 0
    private var rejected = false
    private var needsSignIn = false

    fun answer(): BusCredential? {
        questions += 1
        // Only the first question gets the credential, because a second means it was already
        // refused.
        return if (questions == 1 && credential != null) {
            credential
        } else {
            if (questions == 1) needsSignIn = true else rejected = true
            null
        }
    }

    val settled: Boolean get() = rejected || needsSignIn

    /**
     * Sign-in state outranks html, so a page read after a rejection still counts as Rejected.
     */
    fun attempt(html: String?): BusAttempt = when {
        rejected -> BusAttempt.Rejected
        needsSignIn -> BusAttempt.NeedsSignIn
        html == null -> BusAttempt.Failed
        else -> BusAttempt.Page(html)
    }
}
