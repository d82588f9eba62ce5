package com.caldazo.app.import_

import com.caldazo.core.FlightDetailRequest
import com.caldazo.core.FlightDetailResult

/**
 * Fetch full flight detail pages.
 * Data-endpoint fast path first, then parallel page-load fallback for anything that misses.
 */
internal class FetchFlightDetailsJob(
    private val requests: List<FlightDetailRequest>,
    private val driver: WebPageDriver,
) {
    suspend fun run(): List<FlightDetailResult> {
        if (requests.isEmpty()) return emptyList()

        // Fast path: data endpoint
        val fast = driver.fetchFlightDetailsFromData(requests)
        // A null fast result counts every request as missing.
        val results: MutableList<FlightDetailResult?> =
            (fast ?: List(requests.size) { null }).toMutableList()
        val missing = results.indices.filter { results[it] == null }

        // Fallback: open the detail pages
        if (missing.isNotEmpty()) {
            val missingRequests = missing.map { requests[it] }
            val webViewResults = driver.fetchFlightDetailPages(missingRequests)
            // Counts only pages opened by the fallback.
            driver.flightPagesOpened += missing.size
            // webViewResults follows the order of missing, so j maps back to the original index.
            for ((j, idx) in missing.withIndex()) results[idx] = webViewResults[j]
        }

        // Every slot must be filled by now, otherwise !! throws.
        return results.map { it!! }
    }
}
