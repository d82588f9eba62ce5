/*
 * Bridges a suspending password question to a UI sheet. ask() records why the sheet is needed,
 * raises isAsking and suspends until answer() completes its deferred, while sheetAppeared() marks
 * the sheet as showing. A grace timer uses askCount and sheetIsUp to close a question whose sheet
 * never appeared. answer(null) on a pending question stamps cancelledAt, which cancelled()
 * compares with a caller's start time.
 */
package com.caldazo.app.bus

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hands the question for the bus sign-in password to a sheet and waits
 * for its answer.
 */
class CrewBusSignIn : BusAsker {
    /** True while a question is waiting for an answer. */
    var isAsking by mutableStateOf(false)
        private set

    /** Why the sheet is up: the last saved password stopped working. */
    var failedBefore by mutableStateOf(false)
        private set

    /** Why the sheet is up: the saved password was forgotten. */
    var forgotSaved by mutableStateOf(false)
        private set

    /**
     * Null when no question is pending; answer() relies on this to tell a real dismissal from a
     * stray call.
     */
    private var waiter: CompletableDeferred<BusAnswer?>? = null

    internal val hosts = mutableStateListOf<Int>()
    internal var sheetIsUp = false
    // Counts questions so a grace-period closer can tell it's looking at the
    // same question it was started for, not a later one.
    internal var askCount = 0

    override suspend fun ask(failedBefore: Boolean, forgotSaved: Boolean): BusAnswer? {
        // A newer question supersedes the older one, whose caller gets null through complete
        // rather than answer(), so no cancellation time is recorded.
        waiter?.complete(null)
        this.failedBefore = failedBefore
        this.forgotSaved = forgotSaved
        isAsking = true
        val thisAsk = ++askCount
        val deferred = CompletableDeferred<BusAnswer?>()
        waiter = deferred
        return coroutineScope {
            // If the sheet was never put up within the grace period, close now
            // instead of leaving the asker waiting on a sheet that will never
            // appear.
            val guard = launch {
                delay(SHEET_GRACE_MS)
                // Example: ask #3 starts and no sheet appears, so after 4000 ms askCount is still
                // 3 and sheetIsUp is false, and answer(null) closes it. If sheetAppeared() ran
                // first, nothing happens.
                if (askCount == thisAsk && isAsking && !sheetIsUp) {
                    Log.e("CaldaZo", "bus sign-in sheet could not be shown")
                    answer(null)
                }
            }
            try {
                deferred.await()
            } finally {
                // Runs whether the answer arrived or the caller was cancelled, so this timer
                // cannot later close a newer question.
                guard.cancel()
                // A cancelled caller leaves no question up that nobody waits for.
                if (waiter === deferred) { isAsking = false; sheetIsUp = false; waiter = null }
            }
        }
    }

    /** When the last pending question was dismissed without an answer. */
    var cancelledAt: Instant? = null
        private set

    fun sheetAppeared() {
        sheetIsUp = true
    }

    fun answer(answer: BusAnswer?) {
        isAsking = false
        sheetIsUp = false
        // Only a dismissal of a pending question counts as cancellation.
        if (answer == null && waiter != null) cancelledAt = Instant.now()
        waiter?.complete(answer)
        waiter = null
    }

    /** Whether a question was dismissed at or after [since]. */
    fun cancelled(since: Instant): Boolean {
        val at = cancelledAt ?: return false
        // Equal instants count as cancelled; with no dismissal recorded the result is false.
        return at >= since
    }

    private companion object {
        // How long a question waits for its sheet to appear before closing itself.
        const val SHEET_GRACE_MS = 4000L
    }
}
