package com.caldazo.app

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.util.SparseArray
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.autofill.AutofillValue
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * One WebView, made scriptable: a page becomes callable and its completion awaitable.
 *
 * [callJavaScript] results come back over a JavascriptInterface bridge rather than
 * evaluateJavascript's result callback. Once the page is closed or its renderer is gone,
 * [load] and [callJavaScript] fail at once instead of waiting.
 */
class PortalPage(context: Context) {

    val webView: WebView = NoAutofillWebView(MutableContextWrapper(context))
    /**
     * Concurrent because the bridge completes entries from the WebView's background thread while
     * the main thread adds and removes them.
     */
    private val pendingCalls = ConcurrentHashMap<String, CompletableDeferred<Any?>>()
    private var pendingLoad: CompletableDeferred<Unit>? = null

    /** Set when a navigation starts, cleared in onPageFinished. */
    @Volatile private var loading = false

    /** Set once the page is closed or its renderer is gone; the reason later calls fail with. */
    private var gone: LoadFailed? = null

    /**
     * Set by [markLoading], cleared in onPageStarted. While set, the WebView still shows the
     * previous page, so its finish and errors are ignored.
     */
    private var awaitingStart = false

    var onPageStarted: ((String) -> Unit)? = null
    var onPageFinished: ((String) -> Unit)? = null

    /** Called after the renderer is gone and this page has been closed. */
    var onRendererGone: (() -> Unit)? = null

    /**
     * Supplies credentials for an HTTP auth challenge from a host. Only asked while the page is on
     * https; null cancels the challenge.
     */
    var httpAuth: ((host: String) -> Pair<String, String>?)? = null
    val url: String? get() = webView.url

    /** Message of the last alert or confirm the page raised. */
    var lastDialogMessage: String? = null
        private set

    /** True while a navigation is in progress and the WebView reports it below 100%. */
    val isLoading: Boolean get() = loading && webView.progress < 100

    /**
     * Lays the WebView out at 360×640 dp so pages get a viewport without being attached, and
     * installs the bridge and clients.
     */
    init {
        val density = context.resources.displayMetrics.density
        // For example, a density of 2.75 gives 990×1760 px.
        webView.layout(0, 0, (360 * density).toInt(), (640 * density).toInt())
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.addJavascriptInterface(Bridge(), BRIDGE)
        webView.webViewClient = Client()
        webView.webChromeClient = Dialogs()
    }

    /** Answers page dialogs without showing them: alerts are confirmed, confirms and prompts cancelled. */
    private inner class Dialogs : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            lastDialogMessage = message
            Log.i(TAG, "portal alert: $message")
            // Returning true marks the dialog handled, so the WebView shows nothing.
            result.confirm(); return true
        }
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            lastDialogMessage = message
            Log.i(TAG, "portal confirm (cancelled): $message")
            result.cancel(); return true
        }
        override fun onJsPrompt(view: WebView, url: String, message: String, default: String?, result: JsPromptResult): Boolean {
            Log.i(TAG, "portal prompt (cancelled): $message")
            result.cancel(); return true
        }
    }

    fun clearDialogMessage() {
        lastDialogMessage = null
    }

    private inner class Bridge {
        @JavascriptInterface fun done(id: String, json: String) {
            // Bridge methods run on a WebView background thread, not the main thread. An id that
            // is no longer pending means the call was already failed or finished, and its result
            // is dropped.
            pendingCalls[id]?.complete(fromJson(Json.parseToJsonElement(json)))
        }
        @JavascriptInterface fun fail(id: String, message: String) {
            pendingCalls[id]?.completeExceptionally(JavaScriptError(message))
        }
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Only links into IDExpert are handed to another app.
            if (request.url.host != IDEXPERT_HOST) return false
            try {
                // NEW_TASK is needed because the view's context need not be an Activity.
                view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Throwable) {
                Log.w(TAG, "IDExpert link: no app opened it")
            }
            // True even when no app opened the link, so the WebView never loads that host itself.
            return true
        }

        /** Answers a challenge from [httpAuth] when the page is on https, otherwise cancels it. */
        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String,
        ) {
            // With no url, the empty string parses to a null scheme and the challenge is
            // cancelled.
            val credentials = if (Uri.parse(view.url ?: "").scheme == "https") httpAuth?.invoke(host) else null
            if (credentials == null) handler.cancel() else handler.proceed(credentials.first, credentials.second)
        }

        /** Lets [interceptor] answer requests when one is set. */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            interceptor?.invoke(request)

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loading = true
            // Cleared here, so the finish and errors of this navigation now count.
            awaitingStart = false
            // The old page is gone, and with it any chance that a pending call reports back.
            failPendingCalls(JavaScriptError("page navigated"))
            onPageStarted?.invoke(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Still the previous page finishing; the requested navigation has not started yet.
            if (awaitingStart) return
            loading = false
            // If this load was already completed by an error or cancelled, this has no effect.
            pendingLoad?.complete(Unit)
            onPageFinished?.invoke(url)
            logViewport(view, url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // A stale navigation failing late would complete a newer one's load().
            if (request.isForMainFrame && !awaitingStart) {
                // A redirect loop gets its own type so callers can tell it from other load
                // failures.
                val e = if (error.errorCode == WebViewClient.ERROR_REDIRECT_LOOP) RedirectLoop()
                              else LoadFailed(error.description?.toString() ?: "load failed")
                pendingLoad?.completeExceptionally(e)
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            Log.e(TAG, "page renderer gone (${if (detail.didCrash()) "crashed" else "ended by Android"})")
            // Detach before the owner reaches for this WebView.
            (view.parent as? ViewGroup)?.removeView(view)
            close(RendererGone())
            onRendererGone?.invoke()
            // Handled: returning false would let the WebView take the process down.
            return true
        }
    }

    /** Closes the page, failing any pending load and calls. */
    fun destroy() = close(LoadFailed("page closed"))

    private fun close(why: LoadFailed) {
        // Only the first close takes effect. Later calls keep its reason and do not destroy the
        // WebView twice.
        if (gone != null) return
        gone = why
        failPendingCalls(why)
        // Completing an already completed or cancelled deferred has no effect, so a finished load
        // is not turned into a failure.
        pendingLoad?.completeExceptionally(why)
        // Loading is stopped before destroy, so no callback for this navigation is expected
        // afterwards.
        webView.stopLoading()
        webView.destroy()
    }

    private fun failPendingCalls(why: Exception) {
        pendingCalls.values.forEach { it.completeExceptionally(why) }
        pendingCalls.clear()
    }

    /** The main frame ran into a redirect loop. */
    class RedirectLoop : Exception("redirect loop")

    /** A navigation failed, or the page was closed. */
    open class LoadFailed(message: String) : Exception(message)

    /** The page's renderer is gone and the page closed with it. */
    class RendererGone : LoadFailed(RENDERER_GONE)

    /** The page's script threw or rejected, or the page navigated away during a call. */
    class JavaScriptError(message: String) : Exception(message)

    /** A WebView that takes no part in autofill. */
    private class NoAutofillWebView(context: Context) : WebView(context) {
        override fun onProvideAutofillVirtualStructure(structure: ViewStructure?, flags: Int) {}
        @Suppress("DEPRECATION")
        override fun autofill(values: SparseArray<AutofillValue>?) {}
    }

    companion object {
        const val TAG = "CaldaZo"
        private const val BRIDGE = "__caldazoBridge"
        private const val IDEXPERT_HOST = "mapp.changingtec.com"

        /** Measures 100vh against innerHeight on the current page. */
        const val VIEWPORT_PROBE = "(function(){var p=document.createElement('div');p.style.cssText='position:absolute;visibility:hidden;height:100vh';(document.body||document.documentElement).appendChild(p);var h=p.getBoundingClientRect().height;p.remove();return 'vh='+h+' innerHeight='+innerHeight;})()"

        /** Message of [RendererGone]. */
        const val RENDERER_GONE = "Android closed the page in the background."

        private fun logViewport(view: WebView, url: String) {
            // Debuggable builds only.
            if (view.context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE == 0) return
            val u = Uri.parse(url)
            view.evaluateJavascript(VIEWPORT_PROBE) {
                // evaluateJavascript hands back the string JSON-encoded, so the surrounding quotes
                // are trimmed.
                Log.i(TAG, "portal vh: ${it.trim('"')} view=${view.width}x${view.height} ${u.host}${u.path}")
            }
        }

        /** When set, may answer any request the WebView makes; null lets it go to the network. */
        @Volatile
        var interceptor: ((WebResourceRequest) -> WebResourceResponse?)? = null

        fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
            is Iterable<*> -> JsonArray(v.map { toJson(it) })
            is Array<*> -> JsonArray(v.map { toJson(it) })
            else -> error("callJavaScript argument of unsupported type ${v::class}")
        }

        fun fromJson(e: JsonElement): Any? = when (e) {
            JsonNull -> null
            is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
            is JsonArray -> e.map { fromJson(it) }
            is JsonObject -> e.mapValues { fromJson(it.value) }
        }
    }

    /**
     * Loads [url] and waits for onPageFinished. One navigation waits at a time: a newer load
     * cancels the older one's wait.
     */
    suspend fun load(url: String) {
        // Thrown before pendingLoad is touched, so a closed page keeps its state.
        gone?.let { throw it }
        val settled = CompletableDeferred<Unit>()
        // The older load() caller gets a CancellationException rather than this page's outcome.
        pendingLoad?.cancel()
        pendingLoad = settled
        startLoad(url)
        settled.await()
    }

    /** Navigates without waiting for the page. */
    fun startLoad(url: String) {
        if (gone != null) return
        // Marked first, so callbacks for the previous page are ignored.
        markLoading()
        webView.loadUrl(url)
    }

    /** Marks a navigation as started before the WebView reports it. */
    fun markLoading() {
        // Also set here, so isLoading is true before onPageStarted arrives.
        loading = true
        awaitingStart = true
    }

    /** Runs [body] as an async JS function with [arguments] bound, resolving to its return value. */
    suspend fun callJavaScript(body: String, arguments: Map<String, Any?> = emptyMap()): Any? =
        // WebView is main-thread-only.
        withContext(Dispatchers.Main) {
            // Checked on the main thread, where close also runs once the renderer is gone.
            gone?.let { throw it }
            // A random id per call keeps concurrent calls from completing each other's results.
            val id = UUID.randomUUID().toString()
            val result = CompletableDeferred<Any?>()
            pendingCalls[id] = result
            try {
                // Keys and values of the same map iterate in the same order, so names and values
                // line up. For example, mapOf("a" to 1, "b" to "x") yields (async
                // function(a,b){…})(1,"x").
                val names = arguments.keys.joinToString(",")
                val values = arguments.values.joinToString(",") { toJson(it).toString() }
                // Argument names become the function's parameters, their values passed as JSON.
                val script = "(async function($names){\n$body\n})($values)" +
                    ".then(function(v){__caldazoBridge.done('$id', JSON.stringify(v === undefined ? null : v));})" +
                    ".catch(function(e){__caldazoBridge.fail('$id', String((e && e.message) || e));});"
                // The result callback is not used. The script reports back through the bridge, and
                // await resolves only when done or fail runs, or the page navigates or closes.
                webView.evaluateJavascript(script, null)
                result.await()
            } finally {
                // Runs even when toJson throws or the caller is cancelled, so a late done or fail
                // for this id finds nothing.
                pendingCalls.remove(id)
            }
        }
}
