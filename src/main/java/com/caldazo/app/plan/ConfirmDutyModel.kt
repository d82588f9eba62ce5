package com.caldazo.app.plan

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caldazo.app.PortalPage
import com.caldazo.app.Settings
import com.caldazo.core.AppDB
import com.caldazo.core.ChangeLog
import com.caldazo.core.ConfirmDutyPage
import com.caldazo.core.DefaultGrabEscrow
import com.caldazo.core.GrabSource
import com.caldazo.core.PortalSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The confirm-duty flow: read evaeagle's confirm-duty page, ask, then press Confirm and read back
 * what the airline says.
 */
class ConfirmDutyModel {
    sealed interface Step {
        data object Asking : Step

        data object Sending : Step

        /**
         * What the airline said back, or `""` when it said nothing.
         */
        data class Confirmed(
            val said: String,
        ) : Step

        data class Failed(
            val why: String,
        ) : Step
    }

    /** The outcome of [check]. */
    enum class Outcome {
        /** A pending duty is now on screen. */
        SHOWN,

        /** A check is already in flight or a duty is already showing. */
        SKIPPED,

        /** No live evaeagle session. */
        SIGNED_OUT,

        /** Live session, page not readable right now. */
        UNREADABLE,

        /** Signed in, nothing pending. */
        NOTHING,
    }

    /** The duty being confirmed, or null when no checked page is open. */
    var duty by mutableStateOf<ConfirmDutyPage?>(null)
        private set

    /** The last asked duty after dismissing an unfinished dialog. */
    var waiting by mutableStateOf<ConfirmDutyPage?>(null)
        private set

    var step by mutableStateOf<Step>(Step.Asking)
        private set

    private var page: PortalPage? = null
    private var queue: AppDB? = null
    private var escrow: DefaultGrabEscrow? = null
    private var synthetic = false

    /** Whether the page signalled that the session is gone. */
    private var sessionGone = false

    /** Whether a [check] is in flight; a second one meanwhile returns [Outcome.SKIPPED]. */
    private var checking = false

    suspend fun check(
        context: Context,
        settings: Settings,
        appDB: AppDB,
    ): Outcome {
        // With a duty already on screen, nothing is fetched and the open page is left alone.
        // reopen() reports this as nothing to say.
        if (duty != null) return Outcome.SKIPPED
        if (checking) return Outcome.SKIPPED
        checking = true
        try {
            queue = appDB
            // An earlier seed does not make a later real duty synthetic.
            synthetic = false
            // The synthetic seed returns SHOWN without a session check or a page, and send() then
            // never touches the portal.
            if (seedSyntheticIfRequested(context, settings)) return Outcome.SHOWN
            if (!hasPortalSession()) {
                waiting = null
                return Outcome.SIGNED_OUT
            }

            page = PortalPage(context.applicationContext)
            escrow = DefaultGrabEscrow(appDB.queue)
            sessionGone = false
            return when (
                val fetched = readPage()
            ) {
                null -> {
                    // Only a gone session clears waiting. An unreadable page keeps the earlier
                    // duty pending.
                    if (sessionGone) waiting = null
                    if (sessionGone) Outcome.SIGNED_OUT else Outcome.UNREADABLE
                }
                else ->
                    if (fetched.status == ConfirmDutyPage.Status.canConfirm) {
                        step = Step.Asking
                        duty = fetched
                        Outcome.SHOWN
                    } else {
                        waiting = null
                        Outcome.NOTHING
                    }
            }
        } finally {
            checking = false
            // The page stays open only while a duty is shown, because confirm() presses the button
            // on that same loaded page; every other outcome destroys it here.
            if (duty == null) closePage()
        }
    }

    /**
     * Runs [check] and returns a message for the user, or null when there is nothing to report.
     */
    suspend fun reopen(
        context: Context,
        settings: Settings,
        appDB: AppDB,
    ): String? =
        when (check(context, settings, appDB)) {
            Outcome.SHOWN, Outcome.SKIPPED, Outcome.NOTHING -> null
            Outcome.SIGNED_OUT -> "evaeagle sign-in has ended. Import again to confirm the duty."
            Outcome.UNREADABLE -> "Couldn’t read evaeagle just now. Try again."
        }

    fun confirm() {
        val asked = duty ?: return
        // A second tap while sending is ignored, so the button is pressed only once.
        if (step == Step.Sending) return
        step = Step.Sending
        PlanSession.scope.launch {
            val result = send(asked)
            // Synthetic duties never reach the change log. The log write finishes before step
            // changes, so Confirmed is shown after the write.
            if (result is Step.Confirmed && !synthetic) logConfirmed(asked)
            step = result
        }
    }

    /**
     * Writes the confirmed duty to the on-device change log in one transaction.
     */
    private suspend fun logConfirmed(asked: ConfirmDutyPage) {
        // queue is set by check(). Without it, no log entry is written.
        val appDb = queue ?: return
        withContext(Dispatchers.IO) {
            try {
                appDb.queue.transaction {
                    ChangeLog.appendConfirmed(asked, db = it)
                }
            } catch (e: Exception) {
                // A failed write is logged only. The user still sees the duty as confirmed.
                Log.e("CaldaZo", "change log write failed: ${e.message}")
            }
        }
    }

    /** A dismissed unfinished dialog keeps the decision available but not foreground. */
    fun close() {
        // Closing is refused while sending, since send() still uses the page that closePage()
        // would destroy.
        if (step == Step.Sending) return
        // A confirmed duty clears waiting. An unfinished one is kept in waiting so it can be
        // offered again.
        duty?.let { waiting = if (step is Step.Confirmed) null else it }
        duty = null
        closePage()
    }

    private fun closePage() {
        page?.destroy()
        page = null
    }

    /**
     * Loads the confirm-duty page, waits until one of its state blocks shows on two polls in a row,
     * and parses it. Returns null if the page never settles or the session is gone.
     */
    private suspend fun readPage(): ConfirmDutyPage? {
        val pg = page ?: return null
        try {
            pg.load("https://www.evaeagle.com/Schedule/ConfirmFlightDuty/Main.aspx")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("CaldaZo", "confirm duty: page load failed: ${e.message}")
            return null
        }

        var stable = 0
        var attempt = 0
        // At most 300 polls 200 ms apart, about 60 s. Two consecutive 'ready' polls are required
        // so a block that flashes up during a partial render is not parsed.
        while (attempt < 300 && stable < 2) {
            attempt += 1
            val state =
                runCatching {
                    pg.callJavaScript(
                        """
                        if (${PortalSession.deadPageJS}) { return 'dead'; }
                        if (document.readyState !== 'complete' || !window.jQuery || jQuery.active !== 0) { return 'wait'; }
                        const blocks = ['divNoDuty', 'divOnDuty', 'divExpiryAirportBriefing', 'divCertificateExpired',
                                        'divConfirmDuty', 'divTooEarly', 'divTooLate', 'divTooEarlyOrTooLate', 'MyDIV3'];
                        return blocks.some((id) => { const e = document.getElementById(id); return e && e.style.display !== 'none'; })
                            ? 'ready' : 'wait';
                        """.trimIndent(),
                    ) as? String
                }.getOrNull() ?: "wait"
            // 'dead' ends the read at once and sets sessionGone, which check() turns into
            // SIGNED_OUT.
            if (state == "dead") {
                Log.i("CaldaZo", "confirm duty: session gone")
                sessionGone = true
                return null
            }
            // Any non-ready poll resets the count, so the two 'ready' polls must be back to back.
            stable = if (state == "ready") stable + 1 else 0
            delay(200)
        }
        val html =
            (
                if (stable == 2) {
                    escrowPage()
                } else {
                    null
                }
            ) ?: run {
                Log.e("CaldaZo", "confirm duty: page not ready")
                return null
            }
        val parsed = ConfirmDutyPage.parse(html)
        Log.i("CaldaZo", "confirm duty: page says ${parsed?.status?.rawValue ?: "unreadable"}")
        return parsed
    }

    /** Reads the page's `document.documentElement.outerHTML` and records it in the escrow, or returns null. */
    private suspend fun escrowPage(): String? {
        val html =
            runCatching {
                page?.callJavaScript("return document.documentElement.outerHTML;") as? String
            }.getOrNull() ?: return null
        val escrow = escrow ?: return html
        val accessUrl = "https://www.evaeagle.com/Schedule/ConfirmFlightDuty/Main.aspx"
        try {
            // A failed escrow write is only logged and the HTML is still returned, so parsing goes
            // on. Cancellation is rethrown so it is not swallowed.
            escrow.record(html, accessUrl, GrabSource.confirmDuty)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("CaldaZo", "confirm duty: escrow failed: ${e.message}")
        }
        return html
    }

    /**
     * Presses the confirm button, waits out the portal's requests, and loads the page once more.
     */
    private suspend fun send(asked: ConfirmDutyPage): Step {
        if (synthetic) {
            delay(800)
            return Step.Confirmed("Your confirmation was successful!")
        }
        val pg = page ?: return Step.Failed("The evaeagle page is gone. Import again and confirm from there.")
        // Drop any earlier dialog message so only the one the confirm raises is read.
        pg.clearDialogMessage()
        val pressed =
            runCatching {
                pg.callJavaScript(
                    """
                    const button = document.getElementById('btnConfirm');
                    if (!button || document.getElementById('spanConfirmButton')?.style.display === 'none') { return 'no-button'; }
                    button.click();
                    return 'pressed';
                    """.trimIndent(),
                ) as? String
            }.getOrNull() ?: "error"
        Log.i("CaldaZo", "confirm duty: $pressed for ${asked.flight} ${asked.date}")
        if (pressed != "pressed") return Step.Failed("The confirm button is no longer on evaeagle’s page. Check Confirm Duty on evaeagle.")

        // Poll until jQuery has no requests in flight, at most 450 times.
        for (i in 0 until 450) {
            delay(200)
            val idle =
                runCatching {
                    pg.callJavaScript("return !window.jQuery || jQuery.active === 0;") as? Boolean
                }.getOrNull()
            if (idle == true) break
        }
        // Read back the page the confirm left behind.
        val refreshed = escrowPage()?.let { ConfirmDutyPage.parse(it) }
        // This is checked on the page the press left behind, before readPage() reloads it.
        if (refreshed?.status == ConfirmDutyPage.Status.needsBriefing) {
            return Step.Failed("evaeagle wants your route/airport self-briefing read first. Do that on evaeagle, then confirm.")
        }

        // Collect the notes and the dialog message before re-reading the page over them.
        val alerts = (refreshed?.notes.orEmpty() + pg.lastDialogMessage.orEmpty())
        val reread =
            readPage()
                ?: return Step.Failed("Sent, but evaeagle’s page didn’t load again to check it. Open Confirm Duty on evaeagle and make sure.")
        // A reload that still offers Confirm for the same duty means the press had no effect. A
        // different duty still asking does not count as failure.
        if (reread.status == ConfirmDutyPage.Status.canConfirm && reread.isSameDuty(asked)) {
            return Step.Failed("evaeagle is still asking for this duty, so the confirm didn’t go through. Try again.")
        }

        // Everything the portal said back, trimmed, one line each.
        val said =
            (
                alerts +
                    (if (reread.isSameDuty(asked)) listOf("${reread.reportingLabel} ${reread.reporting}") else emptyList()) +
                    reread.notes
            )
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        return Step.Confirmed(said)
    }

    /** Seeds a made-up duty when the debug flag asks for one; no portal is used. */
    private fun seedSyntheticIfRequested(
        context: Context,
        settings: Settings,
    ): Boolean {
        val seed = debugFlag(context, settings, "debug.synthConfirmDuty") ?: return false
        synthetic = true
        // A seed of "done" opens the dialog already in the confirmed state.
        step = if (seed == "done") Step.Confirmed("Your confirmation was successful!\nDuty Already Confirmed at 2026/11/22 13:48 L") else Step.Asking
        duty =
            ConfirmDutyPage(
                status = ConfirmDutyPage.Status.canConfirm,
                flight = "BR 67",
                date = "2026/11/23",
                departure = "TPE",
                arrival = "BKK",
                reportingLabel = "Reporting Time at Departure Airport",
                reporting = "2026/11/23 06:05 L",
                note = "All flight duties shall be confirmed before the reporting time with required lead time.",
                notes = emptyList(),
            )
        return true
    }
}
