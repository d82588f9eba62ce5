/*
 * Loads duty detail pages one at a time in a PortalPage and hands back each page's HTML with the
 * URL it ended on. For each page, the driver loads it, polls an injected script until the page is
 * ready, then reads the markup and location together. pageHTML stores the href it read, and
 * currentURL only returns that stored value, so a URL is fresh only after pageHTML. A redirect
 * loop, or a page the session's dead-page check matches, becomes PortalGrabError.SessionTimeout.
 */
package com.caldazo.app.plan

import android.util.Log
import com.caldazo.app.PortalPage
import com.caldazo.core.DutyDetailRequest
import com.caldazo.core.DutyDetailResult
import com.caldazo.core.PortalCondition
import com.caldazo.core.PortalGrabError
import com.caldazo.core.PortalPageDriver
import com.caldazo.core.PortalSession
import com.caldazo.core.ScheduleParseError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * [PortalPageDriver] that loads duty detail pages in a [PortalPage] and reads them back.
 */
class PortalPageDutyDriver(
    private val page: PortalPage,
) : PortalPageDriver {
    /**
     * Empty until the first successful pageHTML call; each later call overwrites it.
     */
    private var lastHref = ""

    override suspend fun navigate(url: String) {
        try {
            page.load(url)
        } catch (loop: PortalPage.RedirectLoop) {
            throw PortalGrabError.SessionTimeout
        }
    }

    override suspend fun waitUntil(condition: PortalCondition) {
        val ready = condition as? PortalCondition.DutyDetailReady
            ?: error("Plan only waits for a duty page")
        val script = """
            if (${PortalSession.deadPageJS}) { return 'dead'; }
            const duty = ((document.querySelector('#span_sim_duty')?.textContent || '')
                        + (document.querySelector('#span_meeting_duty')?.textContent || '')).trim();
            const crewText = ((document.querySelector('#div_sim_crew')?.textContent || '')
                           + (document.querySelector('#div_meeting_crew')?.textContent || ''));
            return (duty.length > 0
                && crewText.indexOf('${ready.companyID.replace("\\", "\\\\").replace("'", "\\'")}') >= 0
                && (!window.jQuery || jQuery.active === 0)) ? 'ready' : 'wait';
            """.trimIndent()
        // Poll every 100 ms; script failures count as "not ready yet".
        repeat(300) {
            // A thrown script error or a non-String result is read as "wait".
            val state = runCatching { page.callJavaScript(script) as? String }.getOrNull() ?: "wait"
            if (state == "dead") throw PortalGrabError.SessionTimeout
            if (state == "ready") return
            delay(100)
        }
        // After 300 polls 100 ms apart, about 30 seconds plus script time, the page fails as a
        // parse error, not a session error.
        throw ScheduleParseError("Duty detail page did not finish loading.")
    }

    override suspend fun pageHTML(): String {
        val pair = page.callJavaScript(
            """return [document.documentElement.outerHTML, location.href];""",
        ) as? List<*>
        val html = pair?.getOrNull(0) as? String
        val href = pair?.getOrNull(1) as? String
        if (html == null || href == null) throw ScheduleParseError("The duty page could not be read.")
        lastHref = href
        return html
    }

    override suspend fun currentURL(): String = lastHref

    /**
     * The result list keeps the order and size of the requests, with null where another exception
     * occurred. Cancellation and PortalGrabError stop the remaining requests.
     */
    override suspend fun fetchDutyDetails(requests: List<DutyDetailRequest>): List<DutyDetailResult?> =
        requests.map { request ->
            try {
                navigate(request.url)
                waitUntil(PortalCondition.DutyDetailReady(request.companyID))
                // Arguments run left to right, so pageHTML sets lastHref before currentURL reads
                // it.
                DutyDetailResult(pageHTML(), currentURL())
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (auth: PortalGrabError) {
                throw auth
            } catch (error: Exception) {
                Log.e("CaldaZo", "duty fetch skipped: ${error.message}")
                null
            }
        }
}
