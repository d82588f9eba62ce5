package com.caldazo.app.import_

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import com.caldazo.app.ImportHost
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.app.TextToken

/**
 * The system WebView version string, or null if it can't be read.
 */
internal fun webViewVersion(): String? =
    try {
        // Catches Throwable so that errors, not only exceptions, also give null.
        WebView.getCurrentWebViewPackage()?.versionName
    } catch (_: Throwable) {
        null
    }

/** True when the version's major is present and below 80 — an unreadable version counts as new enough. */
internal fun webViewTooOld(version: String? = webViewVersion()): Boolean {
    // "79.0.3945.136" gives 79, which is too old. A null, empty or non-numeric version returns
    // false, so the import is not blocked.
    val major = version?.substringBefore('.')?.toIntOrNull() ?: return false
    return major < 80
}

private fun openView(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Opens the current WebView implementation's Play listing: market://, then the https fallback. */
private fun openWebViewInPlay(context: Context) {
    val pkg =
        try {
            WebView.getCurrentWebViewPackage()?.packageName
        } catch (_: Throwable) {
            null
        } ?: "com.google.android.webview"
    try {
        openView(context, "market://details?id=$pkg")
    } catch (_: ActivityNotFoundException) {
        try {
            openView(context, "https://play.google.com/store/apps/details?id=$pkg")
        } catch (_: Throwable) {}
    }
}

/**
 * Shown when the system WebView is too old to import: explains the problem and links to the
 * WebView's Play listing. Back and Close both close the import.
 */
@Composable
internal fun WebViewTooOldScreen(host: ImportHost) {
    val context = LocalContext.current
    // System Back closes the import, the same as the top bar's Close.
    BackHandler { host.close() }
    Column(Modifier.fillMaxSize().background(Pal.bg), verticalArrangement = Arrangement.Top) {
        TopBar("Import", true) { host.close() }
        Column(
            Modifier.fillMaxSize().padding(Space.xl),
            verticalArrangement = Arrangement.spacedBy(Space.l, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "This phone\u2019s web view is too old to read evaeagle. " +
                    "Update \u201cAndroid System WebView\u201d in Google Play, then import again.",
                color = Pal.ink,
                textAlign = TextAlign.Center,
                style = TextToken.sans(17f).style,
            )
            ProminentButton("Open Google Play", { openWebViewInPlay(context) })
        }
    }
}
