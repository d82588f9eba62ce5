package com.caldazo.core

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Grabs one month of the schedule from the EVA portal through a page driver: pulls page
 * source, escrows it as a receipt, recognises a timed-out session, parses, and merges.
 *
 * Running inside `coroutineScope` means cancellation propagates and leaves nothing running.
 */
class PortalGrabPipeline(
    private val driver: PortalPageDriver,
    private val escrow: GrabEscrow,
    /** Time zones handed to the calendar coalescing and the merge. */
    private val timezones: Map<String, String>,
    /** The pilot's company ID — looked up on the month's roster. */
    private val companyID: String,
    private val base: String,
    totalMonths: Int,
    private val onProgress: (GrabProgress) -> Unit,
) {
    /** Number of months in the whole grab, at least one, for the overall progress fraction. */
    private val totalMonths: Int = totalMonths.coerceAtLeast(1)

    /**
     * Grabs, parses, and merges one month into [MonthGrabResult], or throws a [PortalGrabError]
     * / [ScheduleParseError] the caller surfaces.
     */
    suspend fun grabMonth(month: String, monthIndex: Int): MonthGrabResult = coroutineScope {
        val title = monthTitle(month)
        onProgress(GrabProgress("Opening $title…", overall = null))
        driver.navigate("https://www.evaeagle.com/Schedule/CrewSchedule/Main.aspx")
        val monthValue = monthValue(month)
        driver.waitUntil(PortalCondition.ScheduleGridReady(companyID, monthValue, title))
        // Cancellation is checked between portal steps, so a cancelled grab stops before the next
        // page load.
        ensureActive()

        // Grab and escrow the schedule grid; its escrow ref is passed on to the merge.
        onProgress(GrabProgress("Reading $title…", overall = null))
        val gridSource = grab(GrabSource.scheduleGrid)
        val gridRef = gridSource.ref
        val grid = ScheduleGridParser.parse(gridSource.html, companyID = companyID)
        if (!grid.ownerPresent) {
            throw ScheduleParseError(
                "Your company ID $companyID wasn't found on the $title roster. " +
                    "Check it in Admin → Identity, then import again.",
            )
        }
        // Fail on an unreadable day rather than import the month without it.
        if (grid.unreadableDays.isNotEmpty()) {
            val days = grid.unreadableDays.sorted()
                .filter { it > 0 }
            val what = if (days.isNotEmpty()) {
                "day${if (days.size == 1) "" else "s"} ${days.joinToString(", ")}"
            } else {
                "a day (its date is missing)"
            }
            throw ScheduleParseError("Couldn't read $what on the roster.")
        }
        // The portal's own monthly totals, read from the grid page.
        val grabbedTotals = ScheduleGridParser.monthlyTotals(gridSource.html)
        ensureActive()

        // The official calendar export for the month.
        val icsDuties = fetchAndCoalesceICS(monthValue)
        ensureActive()

        // Build a detail request for every flight the grid links to.
        val flightResults = ArrayList<ScheduleMerge.DutiesResult>()
        val flightRequests = ArrayList<FlightDetailRequest>()
        val flightMetas = ArrayList<GridFlightRef>()
        for (meta in grid.flights) {
            // A flight whose link doesn't yield a query is left out of both lists, which keeps
            // them the same length.
            val flightQuery = PortalURL.detail(meta.detailURL) ?: continue
            flightRequests.add(
                FlightDetailRequest(flightQuery, companyID, meta.arrAirport, meta.detailURL),
            )
            flightMetas.add(meta)
        }
        // When the driver loads flight details on their own pages, fetch the duty pages
        // concurrently with them.
        val dutiesDeferred = if (driver.loadsFlightDetailsOnOwnPages) {
            async { fetchDutyPages(grid, title) }
        } else {
            null
        }
        val flightPages = try {
            driver.fetchFlightDetails(flightRequests)
        } catch (err: Throwable) {
            // Cancel the concurrent duty fetch and wait for it to finish before rethrowing.
            dutiesDeferred?.cancel()
            if (dutiesDeferred != null) {
                // This waits with NonCancellable because a plain join in a cancelled coroutine
                // would throw at once, rethrowing while the duty fetch still runs.
                withContext(NonCancellable) { dutiesDeferred.join() }
            }
            throw err
        }
        // Without the concurrent fetch, the duty pages are loaded here, after all the flight
        // details.
        val dutyPages = dutiesDeferred?.await() ?: fetchDutyPages(grid, title)
        for ((index, page) in flightPages.withIndex()) {
            // This assumes the driver returns one page per request, in request order; flightMetas
            // is built alongside flightRequests so the indices match.
            val flightMeta = flightMetas[index]
            onProgress(
                GrabProgress(
                    "$title: ${flightMeta.flightNo} · flight ${index + 1} of ${flightMetas.size}…",
                    overall = (monthIndex + (index + 1).toDouble() / flightMetas.size) / totalMonths,
                ),
            )
            // A dead session means the cookies expired: stop before its page is escrowed.
            if (PortalSession.isDead(page.url, page.html)) throw PortalGrabError.SessionTimeout
            escrow.record(html = page.html, url = page.url, source = GrabSource.flightDetail)
            flightResults.add(
                ScheduleMerge.DutiesResult(html = page.html, url = flightMeta.detailURL),
            )
        }
        // The finished month reports exactly (monthIndex + 1) / totalMonths, the start of the next
        // month's range.
        onProgress(GrabProgress("$title: done.", overall = (monthIndex + 1).toDouble() / totalMonths))

        // Merge the flight pages with the fetched EventDetails pages.
        val eventPages = dutyPages.map {
            ScheduleMerge.DutiesResult(html = it.html, url = it.url)
        }
        val duties = ScheduleMerge.duties(
            grid = grid, details = flightResults, dutyDetails = eventPages,
            companyID = companyID, base = base, timezones = timezones, rawHTMLRef = gridRef,
        )
        return@coroutineScope MonthGrabResult(
            duties = duties,
            totals = grabbedTotals,
            icsEntries = icsDuties.entries,
            icsSuspectKeys = icsDuties.suspectKeys,
        )
    }

    private data class GrabResult(val html: String, val ref: String)

    /**
     * Grabs + escrows a page. The session-death guard stops a month whose cookies have lapsed
     * before its login page can be recorded or parsed.
     */
    private suspend fun grab(source: GrabSource): GrabResult {
        val html = driver.pageHTML()
        val url = driver.currentURL()
        if (PortalSession.isDead(url, html)) throw PortalGrabError.SessionTimeout
        return GrabResult(html = html, ref = escrow.record(html, url, source))
    }

    /** A fetched EventDetails page, escrowed; its `url` is the duty's detail URL. */
    private data class FetchDutyPagesResult(val html: String, val url: String)

    /**
     * Fetches the event-duty detail pages for this grid. A page from a dead session, a
     * failed fetch, or a failed escrow is skipped silently.
     */
    private suspend fun fetchDutyPages(grid: ParsedGrid, title: String): List<FetchDutyPagesResult> {
        val requests = grid.nonFlights.mapNotNull { meta ->
            val dutyDetailURL = meta.detailURL ?: return@mapNotNull null
            val query = PortalURL.detail(dutyDetailURL) ?: return@mapNotNull null
            DutyDetailRequest(url = query, companyID = companyID, detailURL = dutyDetailURL)
        }
        if (requests.isEmpty()) return emptyList()
        onProgress(GrabProgress("$title: opening ${requests.size} duty page(s)…", overall = null))
        // A driver failure must not abort the month — the result list is whatever loaded.
        val pages: List<DutyDetailResult?> = try {
            driver.fetchDutyDetails(requests)
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            emptyList()
        }
        val loaded = ArrayList<FetchDutyPagesResult>()
        for ((index, pageResult) in pages.withIndex()) {
            // Skip pages that didn't load.
            val result = pageResult ?: continue
            // Skip a result without a matching request or from a dead session.
            if (index >= requests.size ||
                PortalSession.isDead(url = result.url, html = result.html)
            ) continue
            try {
                escrow.record(html = result.html, url = result.url, source = GrabSource.dutySummary)
            } catch (err: CancellationException) {
                throw err
            } catch (_: Exception) {
                continue
            }
            // The request's detail URL is stored, not the URL the page loaded from, so the merge
            // matches each page to the grid link that asked for it.
            loaded.add(FetchDutyPagesResult(html = result.html, url = requests[index].detailURL))
        }
        return loaded
    }

    /**
     * Fetches this month's official calendar export through the driver, escrows it as
     * one receipt, and coalesces it into duties. A failed fetch, an empty export, or a
     * failed escrow yields no duties; only cancellation propagates from those steps.
     */
    private suspend fun fetchAndCoalesceICS(monthValue: String): EVAICSDuties {
        val ics = try {
            driver.fetchCalendarICS(monthValue)
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            null
        }
        // An empty export is treated the same as a failed fetch.
        if (ics.isNullOrEmpty()) return EVAICSDuties(emptyList(), emptyList())
        try {
            // The alternate description is stripped from the escrowed receipt.
            escrow.record(EVAICSEscrow.stripAltDesc(ics), "eva-ics-export", GrabSource.icsImport)
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            return EVAICSDuties(emptyList(), emptyList())
        }
        val parsed = EVAICSParser.segments(ics, companyID)
        return EVAICSCoalesce.duties(segments = parsed, pilotBase = base, timezones = timezones)
    }

    companion object {
        /** The portal's `year/MM` month value for a year-month, or the input if it doesn't parse. */
        internal fun monthValue(yearMonth: String): String {
            val ym = YearMonth(yearMonth)
                ?: return yearMonth
            // Locale.ROOT keeps ASCII digits whatever the device locale is. For example, year 2025
            // and month 3 give "2025/03".
            return "${ym.year}/${"%02d".format(Locale.ROOT, ym.month)}"
        }

        /** Month name and year, for status text; the input if it doesn't parse. */
        internal fun monthTitle(yearMonth: String): String {
            val ym = YearMonth(yearMonth)
                ?: return yearMonth
            val name = MonthNames.name(ym.month)
                ?: return yearMonth
            return "$name ${ym.year}"
        }
    }
}
