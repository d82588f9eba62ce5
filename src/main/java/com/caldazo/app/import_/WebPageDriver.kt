package com.caldazo.app.import_

import android.net.Uri
import android.util.Log
import com.caldazo.app.PortalPage
import com.caldazo.core.CrewLogHoursParser
import com.caldazo.core.DutyDetailRequest
import com.caldazo.core.DutyDetailResult
import com.caldazo.core.FlightDetailRequest
import com.caldazo.core.FlightDetailResult
import com.caldazo.core.PortalCondition
import com.caldazo.core.PortalGrabError
import com.caldazo.core.PortalPageDriver
import com.caldazo.core.PortalSession
import com.caldazo.core.ScheduleParseError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.coroutines.Job

/**
 * Drives a PortalPage for the shared core's PortalPageDriver calls. Each call touches the page,
 * so each runs its work on the main dispatcher through onMain.
 */
class WebPageDriver(internal val main: PortalPage, internal val pool: PagePool) : PortalPageDriver {

    /** Duty and flight detail pages opened so far. */
    var dutyPagesOpened = 0
        internal set
    var flightPagesOpened = 0
        internal set

    /**
     * Main.immediate runs the block at once when already on the main thread, so nested calls such
     * as navigate inside fetchCrewLogHours are not dispatched again.
     */
    private suspend fun <T> onMain(block: suspend () -> T): T = withContext(Dispatchers.Main.immediate) { block() }

    override suspend fun navigate(url: String) = onMain { finishLoad(page, url) }

    /** Loads url in p; a redirect loop means the session has run out. */
    internal suspend fun finishLoad(p: PortalPage, url: String) {
        try {
            p.load(url)
        } catch (loop: PortalPage.RedirectLoop) {
            // Only a redirect loop is mapped to SessionTimeout; other load errors pass through
            // unchanged.
            throw PortalGrabError.SessionTimeout
        }
    }

    /** The href seen by the last pageHTML, for currentURL(). */
    private var lastHref: String = ""

    /** The driver's main page. */
    internal val page: PortalPage get() = main

    /** value as a JavaScript string literal, quotes included. */
    private fun jsString(value: String): String = Json.encodeToString(String.serializer(), value)

    override suspend fun pageHTML(): String = onMain {
        // HTML and href come from one script run, so currentURL() names the same document whose
        // HTML is returned.
        val (html, href) = grabHTMLAndHref(page)
        lastHref = href
        html
    }

    /** One script reads the page's HTML and its current URL together. */
    internal suspend fun grabHTMLAndHref(page: PortalPage): Pair<String, String> {
        // The script gets 60 s. A timeout or null result ends in DriverError.
        val result = page.tryJS("return [document.documentElement.outerHTML, location.href];", timeoutMs = 60_000L)
            ?: throw DriverError("no JavaScript result")
        val list = result as? List<*>
        val html = list?.getOrNull(0) as? String
        val href = list?.getOrNull(1) as? String
        // The result must be a list of exactly two strings, HTML first and href second.
        if (list == null || list.size != 2 || html == null || href == null) throw DriverError("unexpected JavaScript result")
        return html to href
    }

    /**
     * This is the href from the last pageHTML, not the live URL. It is empty until pageHTML has
     * run, and navigate does not change it.
     */
    override suspend fun currentURL(): String = lastHref

    override suspend fun fetchCalendarICS(monthValue: String): String? = onMain { calendarICSOnMain(monthValue) }

    override suspend fun fetchCrewLogHours(fromDate: String, toDate: String): List<String> = onMain {
        // Navigate to CrewLogHours/Main, switch to tab-b, search, collect each result page's HTML.
        navigate("https://www.evaeagle.com/Information/Personal/CrewLogHours/Main.aspx")
        // 40 steps allow up to 20 s of idle polling and 60 s in all.
        val ready = waitFor(
            """
                return document.querySelector('#tab-b') !== null
                    && document.querySelector('#txt_S_Date_log') !== null;
                """.trimIndent(), 40
        )
        if (!ready) throw CrewLogFetchError()
        // Run the tab click, the date fill, and the search click in one script. A missing
        // control returns the missing selectors joined by commas -- the page layout changed.
        val fill = page.tryJS("""
                const missing = [];
                const set = (sel, v) => {
                    const el = document.querySelector(sel);
                    if (!el) { missing.push(sel); return; }
                    el.focus();
                    el.value = v;
                    el.dispatchEvent(new Event('input', { bubbles: true }));
                    el.dispatchEvent(new Event('change', { bubbles: true }));
                };
                document.querySelector('#tab-b')?.click();
                set('#txt_S_Date_log', fromDate);
                set('#txt_E_Date_log', toDate);
                const btn = document.querySelector('#btnSearch_log');
                if (!btn) { missing.push('#btnSearch_log'); } else { btn.click(); }
                return missing.join(',');
                """.trimIndent(), mapOf("fromDate" to fromDate, "toDate" to toDate)
        ) as? String
        if (fill == null) {
            android.util.Log.e("CaldaZo", "grabtiming: CLH fill script returned a non-string — page layout changed?")
            throw CrewLogFetchError()
        }
        // The script returns '' when every control was found. Any other text lists the missing
        // selectors, such as '#txt_E_Date_log,#btnSearch_log'.
        if (fill.isNotEmpty()) {
            android.util.Log.e("CaldaZo", "grabtiming: CLH search controls missing — page layout changed? $fill")
            throw CrewLogFetchError()
        }
        // This passes as soon as rows exist or no jQuery request is running, so an empty search
        // result ends the wait instead of timing out.
        val grid = waitFor(
            """
                return document.querySelectorAll('#ResultGrid tbody tr').length > 0
                    || (!window.jQuery || jQuery.active === 0);
                """.trimIndent(), 40
        )
        if (!grid) throw CrewLogFetchError()

        val pages = mutableListOf<String>()
        var guard = 0
        while (true) {
            guard++
            val current = grabHTMLAndHref(page).first
            // A repeated page means the pager click did not re-render the grid; stop instead of looping to the page limit.
            if (pages.lastOrNull() == current) {
                // The whole HTML is compared with the page read just before it. Identical HTML
                // after a next click means the grid did not re-render.
                android.util.Log.e("CaldaZo", "grabtiming: CLH pager did not advance — page repeated; page layout changed?")
                throw CrewLogFetchError()
            }
            pages.add(current)
            val pager = CrewLogHoursParser.parsePager(current)
            // The pager decides: stop when it says there is no more, or when it cannot be read.
            val more = pager?.hasMore ?: false
            if (!more) break
            // Click the "next" pager icon and wait for the page's requests to settle; the repeat check above relies on this content change.
            page.tryJS("document.querySelector('#next_ResultGridPager, #next_pager, .ui-icon-seek-next')?.click();"
            )
            waitFor("return !window.jQuery || jQuery.active === 0;", 40)
            // guard counts pages read, so at most MAX_CREW_LOG_PAGES (20) pages are returned.
            if (guard >= MAX_CREW_LOG_PAGES) break
        }
        pages
    }

    override suspend fun waitUntil(condition: PortalCondition) = onMain { WaitUntilBlock(condition, this).run() }

    /**
     * Waits for the schedule page, selects monthValue if the grid shows another month, and waits
     * until the grid shows monthTitle with the owner's ID and no requests running.
     */
    internal suspend fun waitScheduleGridReady(companyID: String, monthValue: String, monthTitle: String) {
        val onSchedulePage = waitFor(
            """
                return ${PortalSession.deadPageJS}
                    || (location.href.includes('/Schedule/CrewSchedule/Main.aspx')
                        && document.querySelector('#ddlScheduleMn') !== null);
                """.trimIndent(), 40
        )
        if (!onSchedulePage) throw ScheduleParseError("Couldn't reach the schedule page — are you logged in?")
        // The wait above also ends on a dead page, so this check separates a lapsed session from a
        // loaded schedule page.
        if (page.tryJS("return ${PortalSession.deadPageJS};") == true) throw PortalGrabError.SessionTimeout
        waitFor(ownerGridReady(companyID), 40)
        waitFor("return !window.jQuery || jQuery.active === 0;", 40)
        // Anything but a boolean true counts as another month and triggers the reload below.
        val onMonth = (page.tryJS("""
            return (document.querySelector('#span_MonYYYY')?.textContent || '').trim() === ${jsString(monthTitle)};
            """.trimIndent()
        ) as? Boolean) ?: false
        if (!onMonth) {
            // Load the wanted month through the page's own schedule call and grid helper.
            val select = """
                const ddl = document.querySelector('#ddlScheduleMn');
                if (!ddl) { return 'missing #ddlScheduleMn'; }
                if (!window.jQuery || typeof addEvents !== 'function') { return 'missing schedule helpers'; }
                const emp = (typeof SelectEmpID !== 'undefined' && SelectEmpID) ? SelectEmpID : UserEmpID;
                const fleet = (typeof SelectFleet !== 'undefined' && SelectFleet) ? SelectFleet : FleetCode;
                SelectYYYYMM = ${jsString(monthValue)};
                ddl.value = ${jsString(monthValue)};
                return await new Promise(resolve => {
                    $.ajax({ url: API + 'CrewSchedule/GetMonthSchedule', type: 'POST', dataType: 'JSON',
                        data: { p_EmpID: emp, p_YYYYMM: ${jsString(monthValue)}, p_Fleet: fleet },
                        success: function(d) { try { addEvents(d, ${jsString(monthValue)}); resolve('ok'); } catch (e) { resolve('addEvents threw ' + e.message); } },
                        error: function(xhr) { resolve('schedule ajax failed ' + xhr.status + ' @ ' + location.pathname); } });
                });
                """.trimIndent()
            // The month load runs the portal's own AJAX call, so it gets 90 s. A non-string result
            // becomes "no result" and fails the check below.
            val selected = page.tryJS(select, timeoutMs = 90_000L) as? String ?: "no result"
            // Only 'ok' from the success callback passes. Any other text from the script is
            // carried into the exception.
            if (selected != "ok") throw ScheduleParseError("Month select failed: $selected")
        }
        // After a month load, this waits again for the title, the owner's ID and no running
        // requests. 60 steps gives 30 s of idle polling and 90 s in all.
        val ready = waitFor(
            """
                const m = (document.querySelector('#span_MonYYYY')?.textContent || '').trim();
                return m === ${jsString(monthTitle)}
                    && document.documentElement.innerText.includes(${jsString(companyID)})
                    && (!window.jQuery || jQuery.active === 0);
                """.trimIndent(), 60
        )
        if (ready) return
        // The diagnostic is only logged; the throw below always follows.
        val diag = page.tryJS("""
                const m = (document.querySelector('#span_MonYYYY')?.textContent || '').trim();
                const grid = document.querySelector('#table_calendar_content');
                return JSON.stringify({ wantMonth: ${jsString(monthTitle)}, spanMonth: m,
                    jqActive: (window.jQuery ? jQuery.active : -1),
                    hasOwner: document.documentElement.innerText.includes(${jsString(companyID)}),
                    gridLen: grid ? grid.innerHTML.length : -1 });
                """.trimIndent()
        ) as? String
        Log.e("CaldaZo", "grabtiming: grid-ready TIMEOUT — ${diag ?: "no diag"}")
        throw ScheduleParseError("$monthTitle grid didn't finish loading.")
    }

    /** True when the page shows a month and carries the owner's ID. */
    private fun ownerGridReady(companyID: String): String = """
            const m = (document.querySelector('#span_MonYYYY')?.textContent || '').trim();
            return m.length > 0 && document.documentElement.innerText.includes(${jsString(companyID)});
            """.trimIndent()

    /** Waits until t shows the flight's sector (and date) with the owner among the crew. */
    internal suspend fun waitFlightDetailReady(
        t: PortalPage, companyID: String, arr: String, flightNo: String, startDate: String
    ) {
        // A dead page answers true so the wait ends at once; the check after the wait turns it
        // into SessionTimeout. An empty startDate skips the date test, and an empty flightNo
        // accepts any row. Cell 1 must hold the flight number and cell 5 the arrival airport.
        val ready = waitFor(
            """
            if (${PortalSession.deadPageJS}) { return true; }   // logged out — checked below
            // Same flight number repeats on later dates (a rotation): the page must carry THIS date too.
            if (${jsString(startDate)} !== '' && new URLSearchParams(location.search).get('FltStartDate') !== ${jsString(startDate)}) { return false; }
            var info = document.querySelector('#gFlightInfo');
            var crew = document.querySelector('#gCockpit');
            if (!info || !crew) { return false; }
            var wantFlt = ${jsString(flightNo)};
            var sector = false;
            var rows = info.querySelectorAll('tr');
            for (var r = 0; r < rows.length; r++) {
                var tds = rows[r].querySelectorAll('td');
                var fltOK = (wantFlt === '') || (tds.length >= 2 && (tds[1].innerText || '').trim() === wantFlt);
                if (tds.length >= 6 && fltOK && (tds[5].innerText || '').trim() === ${jsString(arr)}) { sector = true; break; }
            }
            return sector && (crew.innerText || '').indexOf(${jsString(companyID)}) >= 0;
            """.trimIndent(), 60, t
        )
        // The message uses the arrival airport when the link carries no flight number.
        if (!ready) throw ScheduleParseError("Flight detail (${flightNo.ifEmpty { arr }}) did not finish loading.")
        if (t.tryJS("return ${PortalSession.deadPageJS};") == true) throw PortalGrabError.SessionTimeout
    }

    /** Airline code and flight number from a flight detail link, as the page's flight column shows them. */
    internal fun expectedFlightNo(url: String): String {
        val items = queryItems(url)
        // For example, AirlineCode=XX and FltNo=123 give "XX123". A missing key adds "", and an
        // empty result matches any flight row.
        val airline = items.firstOrNull { it.first == "AirlineCode" }?.second ?: ""
        val fltNo = items.firstOrNull { it.first == "FltNo" }?.second ?: ""
        return airline + fltNo
    }

    override suspend fun fetchFlightDetails(requests: List<FlightDetailRequest>): List<FlightDetailResult> =
        onMain { FetchFlightDetailsJob(requests, this).run() }

    /** Opens each flight's detail page, spread over up to DETAIL_FETCH_CONCURRENCY pool pages. */
    internal suspend fun fetchFlightDetailPages(requests: List<FlightDetailRequest>): List<FlightDetailResult> {
        // At most 4 pages are open at once. With no requests the pool size is 0, no page opens and
        // the result is empty.
        val poolSize = minOf(DETAIL_FETCH_CONCURRENCY, requests.size)
        val tabs = List(poolSize) { pool.open() }
        try {
            val results = arrayOfNulls<FlightDetailResult>(requests.size)
            val start = System.nanoTime()
            coroutineScope {
                for (worker in 0 until poolSize) {
                    // launch inherits the main dispatcher from onMain, so workers interleave only
                    // at suspension points and the page counters change on one thread.
                    launch {
                        val tab = tabs[worker]
                        // Each worker takes every poolSize-th request, so each index is written by
                        // exactly one worker. With 10 requests and 4 pages, worker 0 reads 0, 4
                        // and 8, and worker 3 reads 3 and 7.
                        for (index in worker until requests.size step poolSize) {
                            val request = requests[index]
                            // A missing query key becomes "", which switches off that part of the
                            // ready check in waitFlightDetailReady.
                            val items = queryItems(request.url)
                            // A redirect loop on any one flight ends the whole batch with
                            // SessionTimeout.
                            finishLoad(tab, request.url)
                            waitFlightDetailReady(
                                tab,
                                items.firstOrNull { it.first == "Me" }?.second ?: "",
                                items.firstOrNull { it.first == "EndAP" }?.second ?: "",
                                expectedFlightNo(request.url),
                                items.firstOrNull { it.first == "FltStartDate" }?.second ?: ""
                            )
                            results[index] = FlightDetailResult(grabHTMLAndHref(tab).first, request.url)
                        }
                    }
                }
            }
            Log.i(
                "CaldaZo",
                "grabtiming: detail phase: ${requests.size} flights via pool $poolSize in ${(System.nanoTime() - start) / 1_000_000}ms"
            )
            // Reached only when no worker threw, so every slot is filled. A throw in one worker
            // cancels the others and leaves coroutineScope with that exception.
            return results.map { it!! }
        } finally {
            // Pool pages are closed even when a worker throws or the scope is cancelled.
            tabs.forEach { pool.close(it) }
        }
    }

    /**
     * Builds each flight's detail HTML from the portal's data calls on the main page. Null when
     * the fast path cannot be used at all; a null entry for each flight it could not read.
     */
    internal suspend fun fetchFlightDetailsFromData(requests: List<FlightDetailRequest>): List<FlightDetailResult?>? {
        fun value(items: List<Pair<String, String>>, key: String): String? = items.firstOrNull { it.first == key }?.second

        val reqs = mutableListOf<Map<String, String>>()
        for (request in requests) {
            val items = queryItems(request.url)
            val airline = value(items, "AirlineCode")
            val fltNo = value(items, "FltNo")
            val startDate = value(items, "FltStartDate")
            val endAP = value(items, "EndAP")
            val me = value(items, "Me")
            // One link missing any of the five fields drops the fast path for all flights, not
            // just that one.
            if (airline == null || fltNo == null || startDate == null || endAP == null || me == null) {
                Log.e("CaldaZo", "grabtiming: detail fast path: link without the expected fields — opening pages instead")
                return null
            }
            reqs.add(mapOf("airline" to airline, "fltNo" to fltNo, "startDate" to startDate, "endAP" to endAP, "me" to me))
        }
        val start = System.nanoTime()
        // Each flight gets a 90 s request limit with one retry after 2 s, and the whole script
        // gets 300 s. The result is a JSON array of HTML in request order, with "error: …" for
        // each unread flight, or a bare "error: …" text when the page lacks jQuery or API.
        val raw = page.tryJS(FLIGHT_DETAILS_FROM_DATA_JS, mapOf("reqs" to reqs), 300_000L) as? String ?: "error: no result"
        val htmls = try {
            Json.decodeFromString(ListSerializer(String.serializer()), raw)
        } catch (e: Exception) {
            null
        }
        // A bare "error: …" text is not a JSON array, so decoding fails. Both that and a length
        // mismatch send every flight to the page path.
        if (htmls == null || htmls.size != requests.size) {
            Log.e("CaldaZo", "grabtiming: detail fast path failed (${raw.take(80)}) — opening pages instead")
            return null
        }
        val failed = htmls.filter { it.startsWith("error: ") }
        Log.i(
            "CaldaZo",
            "grabtiming: detail phase: ${requests.size - failed.size}/${requests.size} flights via data calls in ${(System.nanoTime() - start) / 1_000_000}ms"
        )
        // Flights failing with the same text are logged once.
        for (error in failed.toSet()) {
            Log.e("CaldaZo", "grabtiming: detail fast path, flight not read (${error.take(80)}) — opening its page")
        }
        return htmls.zip(requests).map { (html, request) ->
            if (html.startsWith("error: ")) null else FlightDetailResult(html, request.url)
        }
    }

    // One failed duty page gives a null slot, as the PortalPageDriver contract says.
    override suspend fun fetchDutyDetails(requests: List<DutyDetailRequest>): List<DutyDetailResult?> =
        onMain { fetchDutyDetailPages(requests) }

    /** Waits until t shows a duty and the owner among its crew; logs what the page shows on timeout. */
    internal suspend fun waitDutyDetailReady(t: PortalPage, companyID: String) {
        val script = """
            if (${PortalSession.deadPageJS}) { return 'dead'; }
            const duty = ((document.querySelector('#span_sim_duty')?.textContent || '')
                        + (document.querySelector('#span_meeting_duty')?.textContent || '')).trim();
            const crewText = ((document.querySelector('#div_sim_crew')?.textContent || '')
                           + (document.querySelector('#div_meeting_crew')?.textContent || ''));
            return (duty.length > 0
                && crewText.indexOf(${jsString(companyID)}) >= 0
                && (!window.jQuery || jQuery.active === 0)) ? 'ready' : 'wait';
            """.trimIndent()
        // This returns on 'ready'. A dead page has already thrown SessionTimeout inside the poll.
        if (waitForDutyDetailState(t, script)) return
        val diag = t.tryJS("""
                return JSON.stringify({ path: location.pathname,
                    simDutyLen: (document.querySelector('#span_sim_duty')?.textContent || '').trim().length,
                    meetDutyLen: (document.querySelector('#span_meeting_duty')?.textContent || '').trim().length,
                    simCrewLen: (document.querySelector('#div_sim_crew')?.textContent || '').length,
                    meetCrewLen: (document.querySelector('#div_meeting_crew')?.textContent || '').length,
                    ownerInCrew: ((document.querySelector('#div_sim_crew')?.textContent || '')
                                + (document.querySelector('#div_meeting_crew')?.textContent || ''))
                                .indexOf(${jsString(companyID)}) >= 0,
                    jqActive: (window.jQuery ? jQuery.active : -1) });
                """.trimIndent()
        ) as? String
        Log.e("CaldaZo", "grabtiming: duty-detail TIMEOUT — ${diag ?: "no diag"}")
        throw ScheduleParseError("Duty detail page did not finish loading.")
    }

    /**
     * Polls script until it answers 'ready' (true) or 'dead' (session over). Gives up after 200
     * polls with the page idle or 60 s in all.
     */
    @Throws(PortalGrabError.SessionTimeout::class)
    private suspend fun waitForDutyDetailState(t: PortalPage, script: String): Boolean {
        val start = System.nanoTime()
        var idlePolls = 0
        // 200 idle polls at 100 ms is about 20 s of idle waiting. Polls while the page is busy
        // don't count, but the 60 s clock still ends the wait.
        while (idlePolls < 200 && System.nanoTime() - start < 60_000_000_000L) {
            // A non-string result is treated as 'wait'.
            val state = t.tryJS(script) as? String ?: "wait"
            // SessionTimeout is thrown here, so a lapsed session never reaches the timeout log in
            // waitDutyDetailReady.
            if (state == "dead") throw PortalGrabError.SessionTimeout
            if (state == "ready") return true
            if (!isBusy(t)) idlePolls++
            delay(POLL_MS)
        }
        return false
    }

    /**
     * Polls script on t until it returns true. Only polls with the page idle count against
     * timeoutSteps; a page that stays busy is given BUSY_STRETCH times the idle budget in time.
     */
    private suspend fun waitFor(script: String, timeoutSteps: Int, t: PortalPage = main): Boolean {
        val start = System.nanoTime()
        var idlePolls = 0
        // The time cap grows with the step count. For 40 steps the idle budget is 40 × 5 = 200
        // polls (20 s at 100 ms), while the clock allows 40 × 500 ms × 3 = 60 s. POLL_MS is a
        // Long, so the product is a Long before the nanosecond multiply.
        while (idlePolls < timeoutSteps * POLLS_PER_STEP &&
            System.nanoTime() - start < timeoutSteps * (POLLS_PER_STEP * POLL_MS) * BUSY_STRETCH * 1_000_000L
        ) {
            // Only a boolean true ends the wait; any other result counts as not ready.
            if (t.tryJS(script) == true) return true
            if (!isBusy(t)) idlePolls++
            delay(POLL_MS)
        }
        return false
    }

    override val loadsFlightDetailsOnOwnPages: Boolean
        get() = true

    /** Script for the flight detail fast path: writes each flight's detail HTML from the portal's data calls. */
    private val FLIGHT_DETAILS_FROM_DATA_JS = """
if (!window.jQuery || typeof API === 'undefined') { return 'error: not on a portal page'; }
// A generous 90 s limit (slow plane internet must not send a flight to the far heavier page
// load, but a request that never answers must not hold the month); one retry after 2 s.
const get1 = (path) => new Promise((resolve, reject) => jQuery.ajax({ url: API + path, type: 'GET', dataType: 'json', global: false,
    timeout: 90000, success: resolve, error: (x, status) => reject(new Error((status || 'error') + ' ' + x.status)) }));
const get = (path) => get1(path).catch(() => new Promise((r) => setTimeout(r, 2000)).then(() => get1(path)));
const hhmm = (n) => { const m = parseInt(n, 10); const h = parseInt(m / 60, 10); const mm = m - h * 60; return (h < 10 ? '0' : '') + h + ':' + (mm < 10 ? '0' : '') + mm; };
const build = async (r) => {
    const q = 'AirlineCode=' + encodeURIComponent(r.airline) + '&FltNo=' + encodeURIComponent(r.fltNo) + '&FltStartDate=' + encodeURIComponent(r.startDate);
    const [flights, crew] = await Promise.all([get('FlightDetails/getFlightData?' + q),
                                               get('FlightDetails/getCockpitCrew?' + q + '&EndAP=' + encodeURIComponent(r.endAP))]);
    if (!Array.isArray(flights) || !Array.isArray(crew) || flights.length === 0) { throw new Error('empty'); }
    const duty = flights[0].NEW_CREWSCHEDULE_ENABLE !== false;
    let rows = '';
    for (const f of flights) {
        if (f.EMPLOYEE_ID !== r.me) { continue; }
        const block = ('00' + Math.floor(f.BLOCKMINS / 60)).slice(-2) + ':' + ('00' + (f.BLOCKMINS % 60)).slice(-2);
        rows += '<tr><td>' + (f.ENDAP === r.endAP ? '★' : '') + '</td><td>' + f.FLIGHTNO + '</td><td>' + f.STARTAP + '</td>'
            + (duty ? '<td class="flight-briefing">' + (f.BRIEFING === null ? '' : f.BRIEFING) + '</td>' : '')
            + '<td>' + f.STARTDATETIME + '</td><td>' + f.ENDAP + '</td><td>' + f.ENDDATETIME + '</td>'
            + (duty ? '<td class="flight-debriefing">' + (f.DEBRIEFING === null ? '' : f.DEBRIEFING) + '</td>' : '')
            + '<td>' + block + '</td><td>' + f.AIRCRFT + ' / ' + f.FISTAILNO + '</td>'
            + '<td style="display:none;">' + f.EMPLOYEE_ID + '</td></tr>';
    }
    let cards = '';
    for (const c of crew) {
        let adj = '';
        if (c.NEW_CREWSCHEDULE_ENABLE === true && c.EMPID === r.me) {
            if (c.BH !== 0) { adj += '<li><strong>Block Hour Adjustment:</strong>' + hhmm(c.BH) + '</li>'; }
            if (c.PH !== 0) { adj += '<li><strong>Perdiem Hour Adjustment:</strong>' + hhmm(c.PH) + '</li>'; }
        }
        cards += "<div class='item' id='reload_sim_crew'> <div class='col'> <ul>"
            + ' <li><strong>Position:</strong>' + c.POS + '</li>'
            + ' <li><strong>Company ID:</strong>' + c.EMPID + '</li>'
            + ' <li><strong>Chinese Name:</strong>' + (c.CHINESENAME === null ? '' : c.CHINESENAME) + '</li>'
            + ' <li><strong>English Name:</strong>' + c.ENGLISHNAME + '</li>'
            + ' <li><strong>Also Known As:</strong>' + (c.NICKNAME === null ? '' : c.NICKNAME) + '</li>'
            + ' <li><strong>Qualifier:</strong>' + c.AUQ + '</li>' + adj + ' </ul> </div></div>';
    }
    return '<html><!-- CaldaZo: written from FlightDetails/getFlightData + getCockpitCrew, not the rendered page -->'
        + '<body><table id="tableFlightInfo"><tbody id="gFlightInfo">' + rows + '</tbody></table>'
        + '<div id="gCockpit">' + cards + '</div></body></html>';
};
// Each flight on its own: a failed one comes back as "error: …" and only it is opened as a page.
return JSON.stringify(await Promise.all(reqs.map((r) => build(r).catch((e) => 'error: ' + e.message))));
                """.trimIndent()

    companion object {
        /** Pool pages opened at once for flight detail pages. */
        private const val DETAIL_FETCH_CONCURRENCY = 4

        /** Pool pages opened at once for duty detail pages. */
        private const val DUTY_FETCH_CONCURRENCY = 3

        /** Pause between polls. */
        private const val POLL_MS = 100L

        /** Polls per "step" when waitFor is given a step count. */
        private const val POLLS_PER_STEP = 5

        /** Most crew log hours result pages read in one search. */
        private const val MAX_CREW_LOG_PAGES = 20

        /** How many times its idle budget a wait may last in time while the page stays busy. */
        private const val BUSY_STRETCH = 3

        /** Whether the page is still working, whichever way it shows: mid-navigation, loading, or an AJAX call running. */
        internal suspend fun isBusy(page: PortalPage): Boolean = page.isLoading || ((page.tryJS("return document.readyState !== 'complete' || (!!window.jQuery && jQuery.active > 0);"
            ) as? Boolean) ?: false)
    }

    private class DriverError(msg: String) : kotlin.Exception(msg)

    /** The CLH flow navigates, fills, and searches in one script; any missing control is a page-layout change. */
    private class CrewLogFetchError : kotlin.Exception("navigation or search failed")
}

// Calls `body` in the page, capped at `timeoutMs`; a timeout or failure yields null.
internal suspend fun PortalPage.tryJS(
    body: String,
    args: Map<String, Any?> = emptyMap(),
    timeoutMs: Long = 20_000L,
): Any? =
    try {
        // withTimeoutOrNull turns its own timeout into null, so the CancellationException caught
        // below comes only from the caller being cancelled.
        withTimeoutOrNull(timeoutMs) { callJavaScript(body, args) }
    } catch (e: CancellationException) {
        throw e // a cancelled caller must cancel, not be swallowed as a failure
    } catch (e: Exception) {
        null
    }

/** The URL's query params as (name, value) pairs, both percent-decoded; empty items are skipped. */
internal fun queryItems(url: String): List<Pair<String, String>> {
    // Takes the text after the first '?' and before any fragment. A URL with no '?' gives an empty
    // string and so no pairs.
    val pairs = url.substringAfter('?', "").substringBefore('#')
    if (pairs.isEmpty()) return emptyList()
    return pairs.split('&').filter { it.isNotEmpty() }.map {
        // Splits at the first '=' only. An item with no '=' gets an empty value: "a=1&b" gives (a,
        // 1) and (b, "").
        Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=', ""))
    }
}

/**
 * Fetches the portal's ICalendar export (Main.aspx?p_Action=EXPORT) for one month.
 * Runs fetch() inside the loaded portal page. Returns null unless the response
 * contains a VCALENDAR.
 */
internal suspend fun WebPageDriver.calendarICSOnMain(monthValue: String): String? {
    // If SelectEmpID or SelectFleet is undefined or empty, UserEmpID or FleetCode is used. A
    // non-OK status or a thrown error yields an empty string, never an exception.
    val script = """
        try {
            const emp = (typeof SelectEmpID !== 'undefined' && SelectEmpID) ? SelectEmpID : UserEmpID;
            const fleet = (typeof SelectFleet !== 'undefined' && SelectFleet) ? SelectFleet : FleetCode;
            const url = 'Main.aspx?p_Action=EXPORT&p_EmpID=' + emp
                + '&p_YYYYMM=$monthValue&p_Fleet=' + fleet;
            const r = await fetch(url, { credentials: 'include' });
            if (!r.ok) { return ''; }
            return await r.text();
        } catch (e) { return ''; }
    """.trimIndent()
    val result = page.tryJS(script, timeoutMs = 60000L)
    // A non-string, empty or non-calendar result all come back as null.
    return (result as? String)?.takeIf { it.contains("BEGIN:VCALENDAR") }
}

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
