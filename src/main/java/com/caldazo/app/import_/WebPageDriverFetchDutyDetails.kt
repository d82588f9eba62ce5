package com.caldazo.app.import_

import android.net.Uri
import android.util.Log
import com.caldazo.core.DutyDetailRequest
import com.caldazo.core.DutyDetailResult
import com.caldazo.core.PortalGrabError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Loads each requested duty page in a small pool of portal pages and grabs its HTML and href.
 * Per-duty failures are skipped (their slot stays null). A [PortalGrabError] means the portal
 * session died: the other workers are cancelled, and if no duty was fetched at all the run
 * fails with [PortalGrabError.SessionTimeout].
 */
internal suspend fun WebPageDriver.fetchDutyDetailPages(requests: List<DutyDetailRequest>): List<DutyDetailResult?> {
    // No pages are opened for an empty request list.
    if (requests.isEmpty()) return emptyList()

    // Up to 3 portal pages fetch duties in parallel; worker n handles requests n, n + pageCount, ...
    val pageCount = minOf(3, requests.size)
    val pages = List(pageCount) { pool.open() }
    // Slots are indexed like requests, so the output keeps input order and skipped duties stay
    // null.
    val results = arrayOfNulls<DutyDetailResult>(requests.size)
    var sessionDied = false

    try {
        coroutineScope {
            val workers = mutableListOf<Job>()
            for (worker in 0 until pageCount) {
                workers += launch {
                    val page = pages[worker]
                    var index = worker
                    // The flag is checked only between duties, so a worker already loading a page
                    // finishes that step first.
                    while (index < requests.size && !sessionDied) {
                        val request = requests[index]
                        try {
                            Log.i("CaldaZo", "grabtiming: duty fetch ${index + 1}/${requests.size}: " +
                                    "load ${Uri.parse(request.url).path}")
                            finishLoad(page, request.url)
                            waitDutyDetailReady(page, request.companyID)
                            val (html, timesHref) = grabHTMLAndHref(page)
                            Log.i("CaldaZo", "grabtiming: duty fetch ${index + 1}/${requests.size}: " +
                                    "grabbed ${html.length} bytes")
                            results[index] = DutyDetailResult(html, timesHref)
                            dutyPagesOpened++
                        } catch (error: CancellationException) {
                            // Rethrown so that cancellation by a sibling ends this worker instead
                            // of being logged and skipped as a failed duty.
                            throw error
                        } catch (error: PortalGrabError) {
                            Log.e("CaldaZo", "grabtiming: duty fetch ${index + 1}/${requests.size} " +
                                    "ABORTED: portal session died")
                            // Stop the sibling workers.
                            sessionDied = true
                            for (job in workers) {
                                // This worker's own job is not cancelled; it leaves through the
                                // return below.
                                if (job !== coroutineContext[Job]) job.cancel()
                            }
                            return@launch
                        } catch (error: Exception) {
                            // A failed duty is skipped; the rest continue.
                            Log.e("CaldaZo", "grabtiming: duty fetch ${index + 1}/${requests.size} " +
                                    "SKIPPED: $error")
                        }
                        // With 7 requests and 3 pages, worker 0 takes 0, 3, 6, worker 1 takes 1, 4
                        // and worker 2 takes 2, 5.
                        index += pageCount
                    }
                }
            }
        }
    } finally {
        // Pages go back to the pool even when a worker fails or the run is cancelled.
        pages.forEach { pool.close(it) }
    }

    // A session death before any duty was fetched fails the whole run; otherwise the partial
    // results are returned.
    if (sessionDied && results.all { it == null }) throw PortalGrabError.SessionTimeout

    return results.toList()
}
