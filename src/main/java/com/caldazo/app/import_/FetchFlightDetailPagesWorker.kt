/*
 * Fetches one worker's share of flight detail pages on a single page, one after another. For each
 * request it starts the load, waits until the detail content is ready, then stores the HTML and
 * final URL at the request's own index, so results keep request order.
 */
package com.caldazo.app.import_

import android.util.Log
import com.caldazo.app.PortalPage
import com.caldazo.core.FlightDetailRequest
import com.caldazo.core.FlightDetailResult
import com.caldazo.core.PortalURL

internal class FetchFlightDetailPagesWorker(
    private val workers: List<PortalPage>,
    private val worker: Int,
    private val requests: List<FlightDetailRequest>,
    private val driver: WebPageDriver,
    private val results: Array<FlightDetailResult>,
    private val poolSize: Int,
) {
    suspend fun run() {
        val page = workers[worker]
        // Strides never overlap, so each results slot is written by exactly one worker. With
        // poolSize 3, worker 1 takes 1, 4 and 7.
        var i = worker
        while (i < requests.size) {
            val request = requests[i]
            Log.d("CaldaZo", "grabtiming: detail fetch: worker $worker → idx $i of ${requests.size}")
            page.startLoad(request.url)
            // The wait uses a flight number and start date taken from the URL, so it does not read
            // a page still showing the previous flight.
            driver.waitFlightDetailReady(
                page,
                request.companyID,
                request.arrAirport,
                driver.expectedFlightNo(request.url),
                PortalURL.startDate(request.url),
            )
            val (html, href) = driver.grabHTMLAndHref(page)
            results[i] = FlightDetailResult(html, href)
            i += poolSize
        }
    }
}
