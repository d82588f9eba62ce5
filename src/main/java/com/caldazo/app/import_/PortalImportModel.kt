package com.caldazo.app.import_

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.caldazo.app.ImportHost
import com.caldazo.app.PortalPage
import com.caldazo.app.Settings
import com.caldazo.app.widget.WidgetRefresh
import com.caldazo.core.AirportTimezones
import com.caldazo.core.AppDB
import com.caldazo.core.AppDatabase
import com.caldazo.core.ChangeLog
import com.caldazo.core.ConfirmPresentation
import com.caldazo.core.DefaultGrabEscrow
import com.caldazo.core.DutyKind
import com.caldazo.core.DutyStatus
import com.caldazo.core.EntrySource
import com.caldazo.core.ImportConfirmSummary
import com.caldazo.core.ImportOutcome
import com.caldazo.core.ImportRun
import com.caldazo.core.ImportRunProgress
import com.caldazo.core.ImportStep
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.MonthNames
import com.caldazo.core.PortalSession
import com.caldazo.core.PortalState
import com.caldazo.core.PortalWatch
import com.caldazo.core.ScheduleLogbookEntry
import com.caldazo.core.YearMonth
import com.caldazo.core.importMonthSequence
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * On-device portal import. Owns the live portal page ([page]) from login
 * through the month grab, review and save, and holds the Compose state the
 * import screen reads.
 */
class PortalImportModel(
    private val appContext: Context,
    val companyID: String, val base: String,
    val targetMonth: String, val monthCount: Int,
    private val settings: Settings,
    private val appDB: AppDB,
    private val host: ImportHost,
) {
    enum class Phase { login, running, review, done }

    // A renderer the OS killed ends the import.
    val page = PortalPage(appContext).apply { onRendererGone = { pageGone() } }
    val pagePool: PagePool = PagePool(appContext)

    var phase by mutableStateOf(Phase.login); internal set
    var watchView by mutableStateOf(WatchView()); private set
    var showOriginalPage by mutableStateOf(false)   // login-step page choice
    var autoArm by mutableStateOf(true); private set  // lets the watch start the import on its own
    var loadFailure by mutableStateOf<String?>(null); private set
    var status by mutableStateOf(""); internal set
    var monthSteps by mutableStateOf<List<ImportStep>>(emptyList()); private set
    var grabProgress by mutableDoubleStateOf(0.0); internal set
    var cancelRequested by mutableStateOf(false); private set
    var finishedNote by mutableStateOf<ImportHost.Note?>(null); internal set
    var confirmPresentation by mutableStateOf<ConfirmPresentation?>(null); private set
    var showConfirm by mutableStateOf(false)
    internal var runID: String? = null  // the ID this import's changes are filed under

    private var run: ImportRun? = null
    private var savedRun: ImportRun? = null
    private var unreadAfterLogin: List<String>? = null  // months a session loss cut off
    private var driver: WebPageDriver? = null
    private var synthetic = false
    private var didLoadSchedule = false
    private var disposed = false
    /**
     * The value is in nanoTime units, with 0 meaning the cookies were never cleared.
     */
    private var lastCookieReset = 0L

    private val watch = PortalWatch()

    // Main-dispatched scope owned by the model, so dispose() cancels everything.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Reading time, in nanoTime deltas.
    private var readingSince: Long? = null
    /**
     * This is the total across the run's start and any retries, in nanoseconds.
     */
    private var readingNanos: Long = 0

    internal var syncRunning = false
    internal var stopping: Job? = null  // a discarded run still shutting down

    private val debuggable: Boolean =
        (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * seedMonths is set only by the debug seeds. Otherwise the list comes from the target month
     * and count.
     */
    val months: List<String>
        get() = seedMonths ?: importMonthSequence(targetMonth, monthCount)
    private var seedMonths: List<String>? = null

    /** The native login form covers the page while a plain portal login is needed. */
    val showLoginOverlay: Boolean
        get() = phase == Phase.login && autoArm && watchView.loginNeeded
            && !showOriginalPage && !watchView.onIDEPage
            && watchView.unrecognizedPath == null && !watchView.blankStuck

    /** The live page is shown when the user asked for it, on the IDExpert
     *  login page, or on a page the watch doesn't recognise. */
    val showWebView: Boolean
        get() = phase == Phase.login &&
            (showOriginalPage || watchView.onIDEPage || watchView.unrecognizedPath != null)

    // MARK: labels

    private fun ym(s: String): YearMonth = YearMonth(s) ?: YearMonth(2026, 1)

    fun monthTitle(s: String): String {
        val p = ym(s)
        // If the month number has no name, the raw string is shown instead.
        return MonthNames.name(p.month)?.let { "$it ${p.year}" } ?: s
    }

    val rangeTitle: String
        get() {
            val first = months.firstOrNull()
            val last = months.lastOrNull()
            // When there is no month or only one, the title is the target month on its own. When
            // there are several, the first month carries its year only if the range crosses a
            // year.
            if (months.size <= 1 || first == null || last == null) return monthTitle(targetMonth)
            val start = ym(first); val end = ym(last)
            val lead = if (start.year == end.year) ImportConfirmSummary.shortMonth(first)
                else "${ImportConfirmSummary.shortMonth(first)} ${start.year}"
            return "$lead–${ImportConfirmSummary.shortMonth(last)} ${end.year}"
        }

    // MARK: Lifecycle

    /** Starts the 250 ms portal state watch. */
    fun start() {
        scope.launch { watchPortal() }
    }

    /** Loads the schedule page the first time the page is shown; debug builds
     *  may seed a synthetic state or the login mock instead. */
    fun pageAppeared() {
        // The page loads only on its first appearance. Later appearances keep whatever page is
        // already showing.
        if (didLoadSchedule) return
        didLoadSchedule = true
        if (debuggable) {
            if (seedSyntheticConfirmIfRequested()) return
            if (seedSyntheticRunningIfRequested()) return
            if (debugMarker("login-mock")) { loadLoginMock(); return }
        }
        loadSchedulePage()
    }

    fun loadSchedulePage() {
        loadPortal("https://www.evaeagle.com/Schedule/CrewSchedule/Main.aspx")
    }

    /** "Grab it again" — re-arm auto and load the schedule page fresh. */
    fun grabAgain() {
        autoArm = true
        status = ""
        loadSchedulePage()
    }

    // MARK: Login watch

    private suspend fun watchPortal() {
        while (scope.isActive) {
            // The watch only acts on the login phase, while auto is armed, and when no import or
            // wait is running. At other times it just keeps ticking.
            if (phase == Phase.login && autoArm && !syncRunning) {
                val state = portalState()
                // The setting is read again on every tick, so a change takes effect without
                // restarting the watch.
                watch.ideAutoOpenEnabled = settings.getBoolean("ide.autoOpen")
                val actions = watch.step(state, Instant.now(), page.isLoading)
                publishWatch()
                actions.forEach { action ->
                    when (action) {
                        is PortalWatch.Action.StartSync -> startSync()
                        is PortalWatch.Action.Load -> when (action.destination) {
                            PortalWatch.Destination.schedule ->
                                loadPortal("https://www.evaeagle.com/Schedule/CrewSchedule/Main.aspx")
                            PortalWatch.Destination.root ->
                                loadPortal("https://www.evaeagle.com")
                        }
                        is PortalWatch.Action.LogTransition -> {
                            val from = action.from?.rawValue ?: ""
                            val to = action.to.rawValue
                            Log.i("CaldaZo", "portal state $from → $to at ${currentPath()}")
                        }
                        PortalWatch.Action.LogBlankStuck -> {
                            val notice = loadFailure ?: "no load error reported"
                            Log.e("CaldaZo", "portal stayed blank: $notice")
                        }
                        PortalWatch.Action.RevealUnrecognizedPage -> {
                            val path = currentPath()
                            // Revealing the page changes the watch's flags, so they are published
                            // again to show the live page.
                            watch.unrecognizedPageRevealed(path)
                            publishWatch()
                            Log.e("CaldaZo", "portal page not recognised: $path")
                        }
                        PortalWatch.Action.AutoOpenIDExpert ->
                            watch.ideAutoOpenFinished(autoOpenIDExpert())
                    }
                }
            }
            delay(250)
        }
    }

    /** Copies the watch's flags into the Compose state when they changed. */
    private fun publishWatch() {
        val view = WatchView(
            watch.loginNeeded, watch.ideLogin, watch.onIDEPage,
            watch.blankStuck, watch.unrecognizedPath, watch.ideAutoOpenEnabled,
        )
        if (view != watchView) watchView = view
    }

    private fun loadPortal(url: String) {
        loadFailure = null
        scope.launch {
            try {
                page.load(url)
            } catch (_: PortalPage.RedirectLoop) {
                loadFailure = "Too many redirects."
                Log.e("CaldaZo", "portal load failed (${Uri.parse(url).path}): redirect loop")
                // Clear every cookie and reload, at most once every 30 s.
                val now = System.nanoTime()
                // A zero lastCookieReset means the cookies were never cleared, so the reset is
                // always allowed the first time. After that it is allowed only once 30_000_000_000
                // ns (30 s) have passed. The stored time is held at 1 or more so that a reading of
                // 0 is not taken as "never".
                if (now - lastCookieReset > 30_000_000_000L || lastCookieReset == 0L) {
                    lastCookieReset = now.coerceAtLeast(1)
                    val flushed = clearPortalCookies()
                    Log.e("CaldaZo", "portal redirect loop → cleared all cookies (any removed: $flushed), reloading")
                    // The reload goes through loadPortal again. A second redirect loop within 30 s
                    // only sets loadFailure and does not clear cookies again, so this cannot
                    // recurse without end.
                    loadPortal(url)
                }
            } catch (e: PortalPage.LoadFailed) {
                loadFailure = loadFailureText(e.message ?: "")
                Log.e("CaldaZo", "portal load failed (${Uri.parse(url).path}): $loadFailure")
            }
        }
    }

    /** Removes all WebView cookies, waits for the removal, then flushes.
     *  Returns whether any cookie was removed. */
    private suspend fun clearPortalCookies(): Boolean {
        val cleared = CompletableDeferred<Boolean>()
        CookieManager.getInstance().removeAllCookies { removed ->
            cleared.complete(removed)
        }
        // Flushing waits until removeAllCookies has reported back, so the flush runs after the
        // removal and not alongside it.
        val removed = cleared.await()
        CookieManager.getInstance().flush()
        return removed
    }

    /** Plain-words text for a WebView load error. */
    private fun loadFailureText(description: String): String = when {
        "INTERNET_DISCONNECTED" in description || "NETWORK_CHANGED" in description ->
            "No internet connection."
        "NAME_NOT_RESOLVED" in description -> "evaeagle’s address could not be found."
        "TIMED_OUT" in description || "CONNECTION" in description -> "evaeagle did not answer."
        // An empty description has no code to match, so it gets a general message.
        description.isEmpty() -> "The page did not load."
        else -> description.removePrefix("net::")
    }

    /**
     * "?" is returned when the script fails or gives back something other than a string.
     */
    private suspend fun currentPath(): String =
        page.tryJS("return location.hostname + location.pathname;") as? String ?: "?"

    /** One page-facts probe, decoded into a portal state. */
    private suspend fun portalState(): PortalState =
        PortalSession.state(page.tryJS(PortalSession.pageFactsJS) as? String)

    /** The current captcha image as a PNG data URL, or "not-ready". */
    suspend fun pullCaptcha(): String = (page.tryJS("""
        const img = document.getElementById('imgValidCode');
        if (!img || !img.complete || !img.naturalWidth) { return 'not-ready'; }
        const c = document.createElement('canvas');
        c.width = img.naturalWidth; c.height = img.naturalHeight;
        c.getContext('2d').drawImage(img, 0, 0);
        return c.toDataURL('image/png');
    """.trimIndent()) as? String) ?: "not-ready"

    /** Asks the page for a new captcha (its own click handler, or a
     *  cache-busted image URL) and returns it as a PNG data URL, or "not-ready". */
    suspend fun refreshCaptcha(): String = (page.tryJS("""
        const img = document.getElementById('imgValidCode');
        if (!img) { return 'not-ready'; }
        await new Promise((resolve) => {
            img.addEventListener('load', resolve, { once: true });
            img.addEventListener('error', resolve, { once: true });
            if (img.onclick || img.getAttribute('onclick')) {
                img.click();
            } else {
                const base = img.src.split('?')[0];
                img.src = base + '?t=' + Date.now() + '.' + Math.floor(Math.random() * 1e6);
            }
            setTimeout(resolve, 1500);   // safety: resolve even if the load never fires
        });
        if (!img.complete || !img.naturalWidth) { return 'not-ready'; }
        const c = document.createElement('canvas');
        c.width = img.naturalWidth; c.height = img.naturalHeight;
        c.getContext('2d').drawImage(img, 0, 0);
        return c.toDataURL('image/png');
    """.trimIndent()) as? String) ?: "not-ready"

    /** Fills the page's login fields and clicks submit. The values travel as
     *  script arguments; the IDExpert page only takes the ID. */
    private suspend fun submitLogin(id: String, password: String, code: String): String =
        page.tryJS("""
            const set = (sel, v) => {
                const el = document.querySelector(sel);
                if (!el) { return false; }
                el.focus();
                el.value = v;
                el.dispatchEvent(new Event('input', { bubbles: true }));
                el.dispatchEvent(new Event('change', { bubbles: true }));
                return true;
            };
            if (!set('#EMP_ID', loginID)) { return 'no-id-field'; }
            if (document.getElementById('LoginType')?.value !== 'IDE') {   // IDE page: ID only
                if (!set('#EMP_PWD', loginPW)) { return 'no-pwd-field'; }
                if (!set('#txtValidCode', loginCode)) { return 'no-code-field'; }
            }
            const btn = document.getElementById('submit');
            if (!btn) { return 'no-submit'; }
            btn.click();
            return 'submitted';
        """.trimIndent(),
            mapOf("loginID" to id, "loginPW" to password, "loginCode" to code)) as? String ?: "error"

    /** One login attempt from the native form: submit, then poll until the
     *  page leaves the login form (success) or the attempt times out. */
    suspend fun attemptLogin(id: String, password: String, code: String): LoginSubmitOutcome {
        // The old dialog text is cleared first, so a message shown after this submit is not
        // confused with one from an earlier try.
        page.clearDialogMessage()
        // Any result other than "submitted", such as a missing field or a failed script, counts as
        // a failed attempt without any polling.
        if (submitLogin(id, password, code) != "submitted") {
            return LoginSubmitOutcome.Failed("Couldn’t reach the login form. Tap “Show original page” and sign in there.")
        }
        val started = System.nanoTime()
        // Only polls on an idle page count, so a slow load doesn't use up the tries.
        var quietPolls = 0
        // The attempt ends after 30 polls on an idle page (about 6 s at 200 ms each) or after 60 s
        // in total, whichever comes first.
        while (quietPolls < 30 && System.nanoTime() - started < 60_000_000_000L) {
            delay(200)
            if (!portalState().isLoginForm) return LoginSubmitOutcome.Success
            if (!WebPageDriver.isBusy(page)) quietPolls++
        }
        val answer = page.lastDialogMessage
        if (!answer.isNullOrEmpty()) return LoginSubmitOutcome.Failed(answer)
        if (watchView.ideLogin) {
            return LoginSubmitOutcome.Failed("That didn’t go through — check the ID is registered with IDExpert.")
        }
        return LoginSubmitOutcome.Failed("That didn’t go through — wrong code, or the ID/password is off. Try a new picture.")
    }

    /**
     * IDExpert login: picks the QR method on the page (through jQuery, so the
     * page sees the change), clicks submit, waits for the QR link and opens it
     * in the IDExpert app. The mobile methods (21/22) open the app from the
     * page itself. Returns false while the page isn't ready yet, true once the
     * attempt is settled.
     */
    private suspend fun autoOpenIDExpert(): Boolean {
        val js = """
            const sel = document.getElementById('authMethod');
            const btn = document.getElementById('submitBtn');
            if (!sel || !btn || document.getElementById('loadingMask') || !window.jQuery) { return 'not-ready'; }
            const autoMobile = sel.value === '21' || sel.value === '22';   // page opens the app itself
            if (!autoMobile && sel.value !== '18') {
                if (!sel.querySelector('option[value="18"]')) { return 'no-qr-method'; }
                jQuery(sel).val('18').trigger('change');
            }
            btn.click();
            if (autoMobile) { return 'auto-mobile'; }
            for (let i = 0; i < 40; i++) {
                await new Promise((r) => setTimeout(r, 250));
                const href = document.getElementById('loginPopupContentBodyQRCodeLnik')?.getAttribute('href') || '';
                if (href.indexOf('https://mapp.changingtec.com/') === 0) { return href; }
            }
            return 'no-link';
        """.trimIndent()
        val result = page.tryJS(js) as? String ?: "error"
        // Returning false keeps the watch retrying on later ticks until the page has its controls
        // and jQuery.
        if (result == "not-ready") return false
        val link = runCatching { Uri.parse(result) }.getOrNull()
        // Only a link on this exact host is opened. Every other result, such as "no-link" or
        // "auto-mobile", is only logged, and the attempt counts as settled.
        if (link != null && link.host == "mapp.changingtec.com") {
            val opened = runCatching {
                appContext.startActivity(
                    Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            if (opened.isFailure) {
                Log.e("CaldaZo", "IDExpert auto-open: no app opened the link")
            } else {
                Log.i("CaldaZo", "IDExpert auto-open: opened app link")
            }
        } else {
            Log.e("CaldaZo", "IDExpert auto-open: $result")
        }
        return true
    }

    // Debug builds switch on seeds and the login mock with marker files in filesDir.
    private fun debugMarker(name: String): Boolean =
        File(appContext.filesDir, "debug-$name").exists()

    private fun loadLoginMock() {
        // If the asset is missing, the error is logged and nothing is loaded.
        val html = runCatching {
            appContext.assets.open("login-mock.html").bufferedReader().use { it.readText() }
        }.getOrNull()
        if (html == null) {
            Log.e("CaldaZo", "login-mock.html not found in assets")
            return
        }
        // Loaded under the portal's login URL so relative paths resolve there.
        page.markLoading()
        page.webView.loadDataWithBaseURL(
            "https://www.evaeagle.com/WAL/AntiRobot.aspx", html, "text/html", "utf-8", null,
        )
    }

    // MARK: The import

    internal fun startSync() {
        if (syncRunning) return
        val pendingStop = stopping
        if (pendingStop != null) {
            // A discarded run is still shutting down: wait for it, then start.
            syncRunning = true
            status = "Stopping the last import…"
            scope.launch { awaitPendingSync(pendingStop, this@PortalImportModel) }
            return
        }
        // After a re-login, re-grab only the months the session loss cut off.
        val info = unreadAfterLogin
        val failedBefore = run
        // The retry path is taken only when the failed run covers exactly the same month list.
        // Otherwise the leftover months are dropped below and a fresh run starts.
        if (info != null && failedBefore != null && failedBefore.months == months) {
            unreadAfterLogin = null
            startRetry(info)
            return
        }
        unreadAfterLogin = null
        syncRunning = true
        phase = Phase.running
        status = ""
        grabProgress = 0.0
        cancelRequested = false
        monthSteps = months.map { ImportStep(it, ImportStep.State.waiting) }
        readingNanos = 0
        readingSince = System.nanoTime()
        // Each run gets a new ID. The progress callback compares it against runID, so late updates
        // from an older run never touch the current screen.
        val importRunID = UUID.randomUUID().toString()
        runID = importRunID
        finishedNote = null
        val drv = WebPageDriver(page, pagePool)
        driver = drv
        val newRun = ImportRun(
            months,
            drv,
            DefaultGrabEscrow(appDB.queue),
            appDB.queue,
            AirportTimezones.bundled(),
            companyID,
            base,
            importRunID,
        ) { progress ->
            // Progress from a superseded or cancelled run is ignored.
            scope.launch { showProgressIfCurrent(this@PortalImportModel, importRunID, progress) }
        }
        run = newRun
        scope.launch {
            val outcome = newRun.start()
            render(outcome)
            syncRunning = false
        }
    }

    /** Re-grabs the given months through the same run, keeping what it already read. */
    fun startRetry(retry: List<String>) {
        val existing = run
        // A retry needs an existing run and no import already running. In any other case the call
        // does nothing.
        if (syncRunning || existing == null) return
        syncRunning = true
        retry.forEach { setStep(it, ImportStep.State.waiting) }
        // Progress restarts from the share of months already done. For example, 2 of 6 done gives
        // 0.333. max() guards against dividing by zero when months is empty.
        grabProgress = monthSteps.count { it.state == ImportStep.State.done }.toDouble() /
            max(months.size, 1)
        cancelRequested = false
        status = ""
        phase = Phase.running
        readingSince = System.nanoTime()
        scope.launch {
            val outcome = existing.retry(retry)
            render(outcome)
            syncRunning = false
        }
    }

    /** Asks the running import to stop; the run answers with a cancelled outcome. */
    fun cancelRun() {
        // The flag is set before the run replies, so the screen can show the stop at once.
        cancelRequested = true
        run?.cancel()
    }

    internal fun show(progress: ImportRunProgress) {
        when (progress) {
            is ImportRunProgress.Step -> setStep(progress.month, progress.state)
            is ImportRunProgress.Grab -> {
                status = progress.progress.message
                progress.progress.fraction?.let { grabProgress = it }
            }
        }
    }

    internal fun setStep(month: String, state: ImportStep.State) {
        monthSteps = monthSteps.map { if (it.id == month) it.copy(state = state) else it }
    }

    private fun render(outcome: ImportOutcome) {
        // Reading time adds up across the first start and every retry. readingSince is set to null
        // so a second render does not count the same stretch twice.
        readingSince?.let { readingNanos += System.nanoTime() - it; readingSince = null }
        when (outcome) {
            is ImportOutcome.NeedsReview -> {
                confirmPresentation = outcome.presentation
                status = outcome.presentation.statusText
                phase = Phase.review
                showConfirm = true
            }
            is ImportOutcome.Saved -> {
                // The saved run is kept in savedRun so that dispose() can find its
                // crewLogHoursMerge. Clearing run stops a later commit from saving it a second
                // time.
                savedRun = run
                run = null
                val removedNote = if (outcome.removed == 0) ""
                    else " · removed ${outcome.removed} no longer on the roster"
                status = "Saved ${outcome.committed} duties for ${rangeTitle}$removedNote."
                // Remember how long the reading took and how many pages it opened.
                if (readingNanos > 0) {
                    // The time is rounded to whole seconds. For example, 440.4e9 ns becomes 440,
                    // which reads as "7 min, 20 sec".
                    val text = durationText(Math.round(readingNanos / 1e9))
                    val opened = listOf(
                        (driver?.flightPagesOpened ?: 0) to "flight",
                        (driver?.dutyPagesOpened ?: 0) to "duty",
                    ).filter { it.first > 0 }.map { (count, name) -> "$count $name page${if (count == 1) "" else "s"}" }
                    val suffix = if (opened.isEmpty()) "" else " · opened " + opened.joinToString(", ")
                    settings.putString("import.lastDuration", "$rangeTitle · $text$suffix")
                }
                phase = Phase.done
                WidgetRefresh.request(appContext)
                // If reading the change summary fails, the note falls back to "saved". Its flag is
                // set only when a summary was read and it is not "no changes".
                val summary = runID?.let { id -> runCatching {
                    appDB.queue.read { db -> ChangeLog.runSummary(id, db) }
                }.getOrNull() }
                finishedNote = ImportHost.Note(
                    "Import finished · ${summary ?: "saved"}",
                    summary != null && summary != "no changes",
                )
                // popToPlan closes the host and disposes this model, so nothing may use the
                // model's state after this point.
                popToPlan()
            }
            is ImportOutcome.Stopped -> { run = null; fail(outcome.reason) }
            ImportOutcome.Cancelled -> cancelPending()
            is ImportOutcome.LogInAgain -> {
                // Keep the run: only the months not yet done are read again after login.
                unreadAfterLogin = monthSteps.filter { it.state != ImportStep.State.done }.map { it.id }
                bounceToLoginAfterSessionLoss(outcome.reason)
            }
        }
    }

    /** Duration as "7 min, 20 sec". */
    private fun durationText(seconds: Long): String {
        val minutes = seconds / 60
        val remainder = seconds % 60
        return when {
            minutes == 0L -> "$remainder sec"
            remainder == 0L -> "$minutes min"
            else -> "$minutes min, $remainder sec"
        }
    }

    /** The grab lost its session: mark login as needed and load the portal
     *  root so the user can sign in again. */
    private fun bounceToLoginAfterSessionLoss(reason: String) {
        Log.e("CaldaZo", "grabtiming: grab aborted → login: $reason")
        // This turns on the login overlay again and keeps the watch from starting the import until
        // the portal shows a signed-in state.
        watch.loginNeeded = true
        publishWatch()
        phase = Phase.login
        loadPortal("https://www.evaeagle.com")
    }

    private fun fail(message: String) {
        status = "Stopped: $message Nothing was saved."
        // With autoArm off, the watch loop stops acting. grabAgain() turns it back on.
        autoArm = false
        phase = Phase.login
    }

    /** Saves the reviewed run. */
    fun commitFromConfirm() {
        // A synthetic seed run is never saved. It is just dropped.
        if (synthetic) {
            run = null
            phase = Phase.login
            return
        }
        val r = run ?: return
        scope.launch {
            val outcome = r.save()
            render(outcome)
        }
    }

    /** Discards the run without saving; a new start waits for it in startSync. */
    fun cancelPending() {
        val existing = run
        if (existing != null) {
            // The cancel runs as its own job and is stored in stopping. startSync joins that job
            // before it lets a new run start.
            stopping = scope.launch { existing.cancel(); cancelPendingStop(existing) }
        }
        run = null
        unreadAfterLogin = null
        autoArm = false
        status = "Discarded. Nothing was saved."
        phase = Phase.login
    }

    /** Re-opens the review sheet: hide it, let a frame pass, show it again. */
    fun reopenReview() {
        showConfirm = false
        // The hide and the show are split across a frame, so the sheet sees false before true and
        // opens again.
        scope.launch {
            yield()
            showConfirm = true
        }
    }

    // MARK: Host-facing

    private fun popToPlan() {
        host.close(finishedNote)
        dispose()
    }

    fun close() { popToPlan() }

    /** The OS killed the page's renderer: close the import with a note. */
    private fun pageGone() {
        // This guards against a renderer loss that is reported after the model has already been
        // disposed.
        if (disposed) return
        Log.e("CaldaZo", "import page renderer gone: import closed")
        host.close(ImportHost.Note(
            "Android closed the page in the background. Import again.",
            isProblem = true,
        ))
        dispose()
    }

    /**
     * Tears the model down once: cancels its work, closes the pool and clears
     * the active import. If the saved run's crew-log hours merge is still
     * running, the page stays alive until it finishes.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        // The scope is cancelled first so that no watch tick or launched step touches the page
        // while it is being torn down.
        scope.cancel()
        pagePool.closeAll()
        ActiveImport.clear(this)
        val merging = savedRun?.crewLogHoursMerge
        // While the saved run's crew-log hours merge is still active, the WebView is handed to
        // PageHost. The page is destroyed only after the merge ends, whether it succeeds or
        // throws.
        if (merging != null && merging.isActive) {
            PageHost.attach(page.webView)
            // Outside the cancelled scope, so the wait survives it.
            CoroutineScope(Dispatchers.Main).launch {
                try { merging.await() } catch (_: Throwable) { /* the page is torn down either way */ }
                PageHost.detach(page.webView)
                page.destroy()
            }
        } else {
            page.destroy()
        }
    }

    // MARK: Debug seeds

    private fun synthEntries(month: String, count: Int): List<ScheduleLogbookEntry> =
        (0 until count).map { n ->
            val day = ((n % 28) + 1).toString().padStart(2, '0')
            // Days wrap at 28, so 34 entries for one month repeat days 01–06.
            ScheduleLogbookEntry(
                "BR${30 + n}", "$month-$day", "RCTP", "TPE", "KJFK", "JFK",
                "${month}-${day}T22:00:00", "${month}-${day}T23:00:00",
                "${month}-${day}T23:30:00", "${month}-${day}T23:59:00", null, null, null, null,
                860, "B-16701", "77W", "PIC", "OPR", DutyKind.Flight.dutyTypeString, null, null, null, null, null, DutyStatus.planned, 1, null, EntrySource.portal,
            )
        }

    private fun seedSyntheticConfirmIfRequested(): Boolean {
        if (!debugMarker("synth-confirm")) return false
        autoArm = false
        synthetic = true
        seedMonths = listOf("2026-07", "2026-08", "2026-09")
        monthSteps = listOf(
            ImportStep("2026-07", ImportStep.State.done),
            ImportStep("2026-08", ImportStep.State.done),
            ImportStep("2026-09", ImportStep.State.failed),
        )
        phase = Phase.review
        status = "Synthetic confirm (screenshot seed)."
        scope.launch {
            val july = synthEntries("2026-07", 34)
            val august = synthEntries("2026-08", 31)
            // Stored entries: some removed, some changed, some new against the feed.
            val scratch = (july.dropLast(4) + august.dropLast(3)).map { it.copy() }.toMutableList()
            for (i in 0 until 4) {
                val entry = scratch[i]
                entry.briefingLocal = entry.briefingLocal?.replace("T22:", "T21:")
                if (i == 3) scratch[i].tailNo = "B-16717"
            }
            for (i in 0 until 3) scratch.add(july[10 + i].copy(flightNo = "BR7$i"))
            // A throwaway database in the cache dir holds the stored side.
            val synthDB = File(appContext.cacheDir, "synth-confirm-${UUID.randomUUID()}.sqlite")
            val queue = AppDatabase.makeQueue(synthDB)
            queue.transaction { db -> for (entry in scratch) LogbookEntryRepository.upsertScheduleEntry(entry, db) }
            val feed = mapOf("2026-07" to july, "2026-08" to august)
            // The run reads from the in-memory feed. 2026-09 is not in it, so that month fails.
            val conductor = ImportRun(months, queue, { month, index -> synthConfirmRun(feed, month, index) })
            run = conductor
            val review = conductor.start()
            if (review is ImportOutcome.NeedsReview) confirmPresentation = review.presentation
            delay(900)
            showConfirm = true
        }
        return true
    }

    /** Debug seed: plays a fake running import over six months, with no
     *  portal traffic. */
    private fun seedSyntheticRunningIfRequested(): Boolean {
        if (!debugMarker("synth-running")) return false
        autoArm = false
        synthetic = true
        syncRunning = true
        phase = Phase.running
        grabProgress = 0.0
        // There are 13 pages in all, one second each, so the fake run lasts about 13 s.
        val plan = listOf("2026-06" to 2, "2026-07" to 3, "2026-08" to 2, "2026-09" to 2, "2026-10" to 2, "2026-11" to 2)
        seedMonths = plan.map { it.first }
        monthSteps = plan.map { ImportStep(it.first, ImportStep.State.waiting) }
        scope.launch { seedSyntheticRunning(this@PortalImportModel, plan) }
        return true
    }
}
