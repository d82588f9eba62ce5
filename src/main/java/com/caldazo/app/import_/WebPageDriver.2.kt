package com.caldazo.app.import_

import android.net.Uri
import com.caldazo.app.PortalPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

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
