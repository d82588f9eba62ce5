/*
 * Starts poolSize coroutines in the caller's scope, each running a worker that fetches a strided
 * share of the detail requests on its own page and writes into the shared results array, which
 * must hold a slot for every request.
 */
package com.caldazo.app.import_

import com.caldazo.app.PortalPage
import com.caldazo.core.FlightDetailRequest
import com.caldazo.core.FlightDetailResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FetchFlightDetailPagesScope(
    private val poolSize: Int,
    private val workers: List<PortalPage>,
    private val requests: List<FlightDetailRequest>,
    private val driver: WebPageDriver,
    private val results: Array<FlightDetailResult>,
) {
    fun launchWorkers(scope: CoroutineScope) {
        // Worker index k handles requests k, k+poolSize, and so on; workers needs at least
        // poolSize pages or the lookup fails.
        repeat(poolSize) { worker ->
            scope.launch {
                FetchFlightDetailPagesWorker(workers, worker, requests, driver, results, poolSize)
                    .run()
            }
        }
    }
}
