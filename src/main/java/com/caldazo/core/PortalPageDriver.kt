package com.caldazo.core

import java.util.concurrent.CancellationException

interface PortalPageDriver {
    suspend fun navigate(url: String)
    suspend fun waitUntil(condition: PortalCondition)

    /// Full rendered HTML of the current page.
    suspend fun pageHTML(): String
    suspend fun currentURL(): String

    /// Fetches the calendar ICS for the given month value and returns it unparsed.
    /// Drivers that don't support it return null.
    suspend fun fetchCalendarICS(monthValue: String): String? = null

    suspend fun fetchCrewLogHours(fromDate: String, toDate: String): List<String> = emptyList()

    val loadsFlightDetailsOnOwnPages: Boolean get() = false

    /// Navigates to each `DutyDetailRequest.url` in turn, waits for `.dutyDetailReady`
    /// and returns each rendered page's HTML+URL.
    ///
    /// A single request failing yields `null` for that slot instead of throwing.
    /// `CancellationException` is re-thrown.
    suspend fun fetchDutyDetails(requests: List<DutyDetailRequest>): List<DutyDetailResult?> =
        requests.map { request ->
            try {
                navigate(request.url)
                waitUntil(PortalCondition.DutyDetailReady(request.companyID))
                // Read after the wait and before the next navigate replaces the page.
                DutyDetailResult(html = pageHTML(), url = currentURL())
            } catch (e: CancellationException) {
                // Rethrown before the generic catch, so cancellation stops the whole loop instead
                // of becoming a null slot.
                throw e
            } catch (e: Exception) {
                // The result list always keeps one slot per request, in request order.
                null
            }
        }

    /// Counterpart to `fetchDutyDetails` for flight-level, not duty-level, pages.
    suspend fun fetchFlightDetails(requests: List<FlightDetailRequest>): List<FlightDetailResult> =
        requests.map { request ->
            navigate(request.url)
            // No per-request catch here: one failure throws and drops results already fetched.
            waitUntil(PortalCondition.FlightDetailReady(request.companyID, request.arrAirport))
            FlightDetailResult(html = pageHTML(), url = currentURL())
        }
}
