/*
 * Renders the full-screen import flow. A root entry point reads the shared host's request and
 * builds or reuses one import model per request. The screen is drawn around a single WebView,
 * which is reparented between a tiny always-present container and the visible layout. Which layers
 * show (top bar, status banner, page, login overlay, step progress, confirm sheet) follows from
 * the model's phase and flags. The host carries the fold state and progress between this screen
 * and the collapsed accessory bar. In debuggable builds, a marker file can start an import at
 * launch, and startImport either opens a new request or unfolds the current one.
 */
package com.caldazo.app.import_

import android.content.Context
import android.content.MutableContextWrapper
import android.content.pm.ApplicationInfo
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.caldazo.app.FontScale
import com.caldazo.app.Glyphs
import com.caldazo.app.ImportHost
import com.caldazo.app.LocalAppDB
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.ScreenBackground
import com.caldazo.app.Settings
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.core.ImportStep
import com.caldazo.core.YearMonth
import java.io.File
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.ui.graphics.Color

/**
 * The import flow running as a full screen over the app.
 *
 * The page is mounted by [PageHostContainer] at the root of the tree, then moved into the visible
 * hierarchy only while the real page is showing.
 */
@Composable
fun ImportOverlayContent(host: ImportHost) {
    // The application context, not the activity context, is what reaches the model built below.
    val context = LocalContext.current.applicationContext
    val settings = LocalSettings.current
    val db = LocalAppDB.current

    // Always-resident page container.
    PageHostContainer()
    // Composed before the request check, so it can start an import while none is showing. Its
    // effect is keyed on Unit, so it runs once each time this content enters composition.
    DebugOpenTrigger(host, settings)

    // With no request, only the page container and the debug trigger stay composed. Everything
    // below needs a request.
    val request = host.request ?: return

    // Old WebView runtime → incompatible screen, not the portal page.
    if (webViewTooOld()) {
        // This check comes before the model is built, so an old runtime gets no model and no page
        // for the request.
        WebViewTooOldScreen(host)
        return
    }

    // Keyed on the request: a new request goes through ActiveImport.modelFor again, and
    // recompositions with the same request reuse the remembered model. The factory lambda captures
    // the context, settings, database and host current at that moment.
    val model = remember(request) {
        ActiveImport.modelFor(request) {
            PortalImportModel(
                appContext = context,
                companyID = request.companyID,
                base = request.base,
                targetMonth = request.targetMonth,
                monthCount = request.monthCount,
                settings = settings,
                appDB = db,
                host = host,
            )
        }
    }

    ImportScreen(model, host, settings)
}

/**
 * The Compose-resident page host — a 1×1 nearly invisible container inside the visible content;
 * the WebView is parented to it imperatively through [PageHost].
 */
@Composable
private fun PageHostContainer() {
    // The FrameLayout is created once and kept in the layout at 1 dp and 0.01 alpha, so it stays
    // attached while being practically invisible. Code outside Compose can then parent the WebView
    // to it through PageHost.
    AndroidView(
        factory = { ctx ->
            FrameLayout(ctx).apply {
                // Stops a full-size child parented here from drawing past the 1 dp box.
                clipChildren = true
                // Registers this container globally. onRelease clears the slot only if it still
                // holds this instance, so a newer container registered in between is not wiped.
                PageHost.container = this
            }
        },
        modifier = Modifier.size(1.dp).alpha(0.01f),
        onRelease = { if (PageHost.container === it) PageHost.container = null },
    )
}

// ───────────────────────── The composed screen ─────────────────────────

@Composable
private fun ImportScreen(model: PortalImportModel, host: ImportHost, settings: Settings) {
    // Read during composition, so a fold change recomposes this function and updates both the back
    // handler and the animation target.
    val folded = host.folded
    val running = model.phase == PortalImportModel.Phase.running

    // Keyed on the model, so each new request's model gets its own call, and recompositions do not
    // repeat it.
    LaunchedEffect(model) { model.pageAppeared() }

    // Mirror the engine's progress onto the shared host so the accessory bar shows it.
    LaunchedEffect(model.grabProgress) { host.progress = model.grabProgress }

    // Once the real page shows: log its measured geometry and reset any scroll.
    LaunchedEffect(model.showWebView) {
        // The effect restarts on every change of showWebView. The early return means only the
        // switch to visible does any work.
        if (!model.showWebView) return@LaunchedEffect
        val wv = model.page.webView
        // If showWebView turns false within these 800 ms, the effect is cancelled here and nothing
        // is measured or logged.
        delay(800)
        // The script inserts a hidden probe 100vh tall, reads its height, removes it and reports
        // it next to innerHeight. Any failure of the call becomes null, which the log then prints
        // as "null".
        val vh = runCatching {
            model.page.callJavaScript(
                "return (function(){var p=document.createElement('div');" +
                    "p.style.cssText='position:absolute;visibility:hidden;height:100vh';" +
                    "(document.body||document.documentElement).appendChild(p);" +
                    "var h=p.getBoundingClientRect().height;p.remove();" +
                    "return 'vh='+h+' innerHeight='+innerHeight;})();",
            )
        }.getOrNull()
        Log.i(
            "CaldaZo",
            "page shown: scrollY=${wv.scrollY} view=${wv.width}x${wv.height} content=${wv.contentHeight} $vh",
        )
        // Shows the page from its top whenever it was left scrolled.
        if (wv.scrollY != 0) wv.scrollTo(0, 0)
    }

    // Leaving the running phase always unfolds the screen.
    LaunchedEffect(model.phase) {
        // Runs at each phase change. Any phase other than running forces the screen unfolded, so a
        // run that ends while folded brings the screen back.
        if (model.phase != PortalImportModel.Phase.running) host.folded = false
    }

    // While full: back folds a running import, otherwise closes the screen.
    BackHandler(enabled = !folded && !model.showConfirm) {
        // The handler is disabled while folded or while the confirm sheet is up, letting back
        // reach other handlers then. A running import is folded rather than closed, matching the
        // hidden back button in the top bar.
        if (running) host.folded = true
        else model.close()
    }

    // Folded maps to 1 and unfolded to 0. animateFloatAsState animates between them, so fold
    // passes through fractions during the change.
    val foldTarget = if (folded) 1f else 0f
    val fold by animateFloatAsState(foldTarget, label = "importFold")

    // The fold state is read at draw time (graphicsLayer{}), so folding slides the screen away
    // without recomposing the layout.
    Box(
        Modifier.fillMaxSize()
            .graphicsLayer {
                // Example: on a 2000 px tall layer, fold 1 gives translationY −2200 and alpha 0.
                // Fold 0.5 gives −1100 and alpha 0.5.
                translationY = -fold * (size.height + 200f)   // up and offscreen, a little beyond the edge
                alpha = 1f - fold
            }
            .background(Pal.bg),
    ) {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                title = model.rangeTitle,
                showBack = !running, // a running import can't be dismissed to the tabs
                onBack = { model.close() },
            )

            // No banner while the login overlay or a run is showing.
            if (!model.showLoginOverlay && !running) {
                // The banner's back action closes the model, the same as the top bar's back
                // control.
                PortalBanner(model) { model.close() }
            }

            // The AndroidView factory below first removes the model's shared WebView from any
            // current parent, the 1 dp container included, because a view can have only one
            // parent. It then points the WebView's MutableContextWrapper at this composition's
            // context, which requires the WebView to have been built with such a wrapper.
            // onRelease points the wrapper back at the application context. Alpha hides the page
            // without detaching it.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The same WebView stays in the tree; it is only faded out while hidden. Inset by
                // the system bottom bar so its bottom controls stay tappable.
                AndroidView(
                    factory = { ctx ->
                        val wv = model.page.webView
                        (wv.parent as? ViewGroup)?.removeView(wv)
                        wv.layoutParams =
                            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        ((wv.context) as MutableContextWrapper).baseContext = ctx
                        wv
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                        .alpha(if (model.showWebView) 1f else 0f),
                    onRelease = { (it.context as MutableContextWrapper).baseContext = it.context.applicationContext },
                )
                // While the page is hidden, nothing behind the screen can be pressed.
                if (!model.showWebView) {
                    // A zero-alpha view still receives touches, so this box drawn above the
                    // WebView takes every pointer event while the page is hidden.
                    Box(
                        Modifier.fillMaxSize().pointerInput(Unit) {
                            awaitPointerEventScope {
                                // The loop consumes every change of every event until the box
                                // leaves composition. pointerInput(Unit) never restarts it.
                                while (true) awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        },
                    )
                }

                // Drawn after the WebView, so it covers the page. The auto-open switch reads and
                // writes the same settings key, and the model's methods are passed as references
                // so the overlay calls them directly.
                if (model.showLoginOverlay) {
                    LoginOverlayView(
                        initialID = model.companyID,
                        idOnly = model.watchView.ideLogin,
                        ideAutoOpen = settings.getBoolean("ide.autoOpen"),
                        onIdeAutoOpenChange = { settings.putBoolean("ide.autoOpen", it) },
                        pullCaptcha = model::pullCaptcha,
                        refreshCaptcha = model::refreshCaptcha,
                        submit = model::attemptLogin,
                        showOriginal = { model.showOriginalPage = true },
                    )
                }

                // Step progress while a run is showing full-screen.
                if (running && !folded) {
                    // Shown only while running and unfolded. It is drawn last in the Box, so it
                    // covers both the page and the login overlay.
                    ImportProgressView(
                        steps = model.monthSteps,
                        value = model.grabProgress,
                        activity = model.status,
                        cancelling = model.cancelRequested,
                        onFold = { host.folded = true },
                        onCancel = { model.cancelRun() },
                    )
                }
            }
        }
    }

    // Confirm sheet — outside the folding layer.
    if (model.showConfirm) {
        // If confirmPresentation is null, no sheet appears although showConfirm stays true, and
        // the back handler stays disabled. Each action clears showConfirm before calling the
        // model.
        model.confirmPresentation?.let { pres ->
            ImportConfirmSheet(
                pres,
                onCancel = { model.showConfirm = false; model.cancelPending() },
                onCommit = { model.showConfirm = false; model.commitFromConfirm() },
                onRetry = { months -> model.showConfirm = false; model.startRetry(months) },
            )
        }
    }
}

// ───────────────────────── Top bar ─────────────────────────

/**
 * A clean header: the range title centred, with only a left back control. Horizontal room on
 * both sides keeps the title centred against the back control.
 */
@Composable
fun TopBar(title: String, showBack: Boolean, onBack: () -> Unit) {
    // Background comes before the status-bar inset padding, so the bar colour also fills the area
    // under the status bar.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Pal.bg)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Box(
            Modifier.fillMaxWidth().height(52.dp),
            contentAlignment = Alignment.Center,
        ) {
            // 96 dp on both sides reserves room for the back control, so the single-line title
            // stays centred whether or not the control is shown.
            Text(
                title,
                color = Pal.ink,
                style = TextToken.sans(17f, FontWeight.SemiBold).style,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 96.dp),
            )
            if (showBack) {
                // Clip is applied before clickable so the press ripple follows the pill shape. The
                // padding after clickable enlarges the touch target.
                Row(
                    Modifier.align(Alignment.CenterStart)
                        .padding(start = Space.xs)
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onBack)
                        .padding(horizontal = Space.s, vertical = Space.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        null,
                        Modifier.size(22.dp),
                        tint = Pal.ink,
                    )
                    Text("Plan", color = Pal.ink, style = TextToken.sans(15f).style)
                }
            }
        }
        // A 1 dp hairline separating the header from the content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.hairline))
    }
}

// ───────────────────────── Portal banner ─────────────────────────

@Composable
private fun PortalBanner(model: PortalImportModel, onBack: () -> Unit) {
    // A single card for all statuses; the login context comes from the model's watch view.
    Column(
        Modifier.fillMaxWidth().background(Pal.card).padding(Space.l),
        verticalArrangement = Arrangement.spacedBy(Space.m),
        horizontalAlignment = Alignment.Start,
    ) {
        // Read once and used for every login branch below.
        val watch = model.watchView
        // In login, the branches are tried in order: not armed, blank page stuck, unrecognised
        // path, sign-in approval page, login needed, and otherwise still checking. The first match
        // wins.
        when (model.phase) {
            PortalImportModel.Phase.running -> {
                // Nothing to show while running.
            }
            PortalImportModel.Phase.login -> {
                if (!model.autoArm) {
                    // Not armed: show the status and offer another import.
                    Text(model.status, color = Pal.ink, style = TextToken.sans(15f).style)
                    ProminentButton("Import again", { model.grabAgain() })
                } else if (watch.blankStuck) {
                    // Nothing has loaded: say so and offer a retry.
                    Text(
                        "Couldn’t reach evaeagle.",
                        color = Pal.ink,
                        style = TextToken.sans(17f, FontWeight.SemiBold).style,
                    )
                    // A non-null loadFailure becomes the lead sentence before the retry hint.
                    // Otherwise a generic sentence is used.
                    val reason = model.loadFailure?.let { "$it Trying again by itself — or tap Retry." }
                        ?: "Nothing has loaded yet. Trying again by itself — or tap Retry."
                    Text(
                        reason,
                        color = Pal.muted,
                        style = TextToken.sans(13f).style,
                    )
                    // Retry and the unrecognised-page button both call loadSchedulePage.
                    ProminentButton("Retry", { model.loadSchedulePage() })
                } else if (watch.unrecognizedPath != null) {
                    // An unrecognised portal page is shown as-is, with honest wording.
                    Text("This evaeagle page isn’t recognised.", color = Pal.ink, style = TextToken.sans(17f, FontWeight.SemiBold).style)
                    Text(
                        "Showing it below as-is (${watch.unrecognizedPath}). If something needs a tap, " +
                            "tap it — the import starts once your schedule page loads. If it doesn’t, send a screenshot.",
                        color = Pal.muted,
                        style = TextToken.sans(13f).style,
                    )
                    QuietButton("Open schedule page", { model.loadSchedulePage() })
                } else if (watch.onIDEPage) {
                    Text("Approve the sign-in in IDExpert.", color = Pal.ink, style = TextToken.sans(15f, FontWeight.SemiBold).style)
                    Text(
                        if (watch.ideAutoOpenEnabled)
                            "IDExpert opens by itself. If it doesn’t, tap LOGIN, then “or Click Me”."
                        else "Tap LOGIN, then “or Click Me”. Approve there and come back.",
                        color = Pal.muted,
                        style = TextToken.sans(13f).style,
                    )
                } else if (watch.loginNeeded) {
                    Text("Log in to evaeagle below.", color = Pal.ink, style = TextToken.sans(17f, FontWeight.SemiBold).style)
                    Text("The import starts by itself once you're in — no more taps needed.", color = Pal.muted, style = TextToken.sans(13f).style)
                } else {
                    Text("Checking your evaeagle session…", color = Pal.ink, style = TextToken.sans(17f, FontWeight.SemiBold).style)
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Pal.blue, trackColor = Pal.segbg)
                }
            }
            // Both phases show the status line. Only review offers reopening the review, and only
            // done offers returning, through onBack.
            PortalImportModel.Phase.review, PortalImportModel.Phase.done -> {
                Text(model.status, color = Pal.ink, style = TextToken.sans(15f).style)
                if (model.phase == PortalImportModel.Phase.review) ProminentButton("Review", { model.reopenReview() })
                if (model.phase == PortalImportModel.Phase.done) ProminentButton("Back to Plan", onBack)
            }
        }
    }
}

// ───────────────── Step-progress screen (the running prompt) ─────────────────

@Composable
fun ImportProgressView(
    steps: List<ImportStep>,
    value: Double,
    activity: String,
    cancelling: Boolean,
    onFold: () -> Unit,
    onCancel: () -> Unit,
) {
    // Clamps the value, so out-of-range progress is drawn at an end; for example, 1.3 becomes 1.0.
    val progress = value.coerceIn(0.0, 1.0)
    // Only the first step in the reading state counts.
    val readingIndex = steps.indexOfFirst { it.state == ImportStep.State.reading }
    // Example: with 5 steps and index 2 reading, the caption is "Month 3 of 5". With none reading
    // and all done it is "All months read", which an empty list also yields since all() is true on
    // it. Otherwise the caption is empty and hidden.
    val stepCaption = when {
        readingIndex >= 0 -> "Month ${readingIndex + 1} of ${steps.size}"
        steps.all { it.state == ImportStep.State.done } -> "All months read"
        else -> ""
    }

    ScreenBackground {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Wide means at least 620 dp, with a 560 dp content column. On a wide layout,
            // countingWidth is 530 dp. On a narrow one it is the full width less twice Space.xxl,
            // capped at 430 dp.
            val isWide = maxWidth >= 620.dp
            val contentWidth = if (isWide) 560.dp else maxWidth
            // More than six steps get the tighter 8 dp spacing.
            val gap = if (steps.size > 6) 8.dp else 12.dp
            val countingWidth = if (isWide) {
                contentWidth.coerceAtMost(530.dp)
            } else {
                (contentWidth - Space.xxl * 2).coerceAtMost(430.dp)
            }

            Column(
                Modifier
                    .widthIn(max = if (isWide) 860.dp else maxWidth)
                    .width(contentWidth)
                    .fillMaxHeight()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = if (isWide) Space.xxl else Space.l),
            ) {
                Row(
                    Modifier.fillMaxWidth().height(52.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Importing schedule",
                        modifier = Modifier.weight(1f),
                        style = TextToken.sans(17f, FontWeight.SemiBold).style,
                        color = Pal.ink,
                    )
                    // Hide only folds the screen through onFold. The run keeps going.
                    Text(
                        "Hide",
                        modifier = Modifier.clip(CircleShape).clickable(onClick = onFold).padding(horizontal = 10.dp),
                        style = TextToken.sans(15f).style,
                        color = Pal.blue,
                    )
                }
                Box(modifier = Modifier.height(1.dp).fillMaxWidth().background(Pal.hairline))

                Column(
                    Modifier.padding(top = Space.xl, bottom = Space.xxl),
                    verticalArrangement = Arrangement.spacedBy(Space.xxl),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CountingMoment(progress = progress, caption = activity, widthDp = countingWidth)

                    Column(verticalArrangement = Arrangement.spacedBy(Space.m)) {
                        if (stepCaption.isNotEmpty()) {
                            Text(
                                text = stepCaption.uppercase(),
                                modifier = Modifier.fillMaxWidth(),
                                style = FontScale.label.style.copy(fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp),
                                color = Pal.muted,
                                textAlign = TextAlign.Start,
                            )
                        }
                        // One column per step, between 1 and 8. Example: 10 steps give 8 columns
                        // over two rows, and 0 steps give 1 column. Scrolling is off, so all cells
                        // are meant to fit.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(steps.size.coerceIn(1, 8)),
                            userScrollEnabled = false,
                            horizontalArrangement = Arrangement.spacedBy(gap),
                            verticalArrangement = Arrangement.spacedBy(gap),
                        ) {
                            // Labels are the item keys, so they must be unique; lazy layouts
                            // reject duplicate keys.
                            itemsIndexed(steps, key = { _, step -> step.label }) { _, step ->
                                StepCell(
                                    step = step,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }

                    // Disabled once cancelling is set, so the button cannot ask again. The label
                    // turns to "Cancelling…" and the colour to the faint tone.
                    TextButton(onClick = onCancel, enabled = !cancelling) {
                        val label = if (cancelling) {
                            "Cancelling…"
                        } else {
                            "Cancel"
                        }
                        Text(
                            label,
                            style = TextToken.sans(17f, FontWeight.SemiBold).style,
                            color = if (cancelling) Pal.faint else Pal.red,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun PlainProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // A determinate bar with no gap between track and indicator and an empty stop-indicator
    // drawer, so only the plain track and fill are drawn.
    LinearProgressIndicator(
        progress = { progress },
        modifier = modifier,
        color = Pal.blue,
        trackColor = Pal.segbg,
        gapSize = 0.dp,
        drawStopIndicator = {},
    )
}

@Composable
private fun ReadingSpinner(modifier: Modifier) {
    // The angle goes from 0 to 360 linearly every 900 ms and restarts, giving a steady spin.
    val transition = rememberInfiniteTransition(label = "reading")
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "turn",
    )
    // A fixed three-quarter arc, rotated by graphicsLayer at draw time, so each frame needs no
    // recomposition.
    CircularProgressIndicator(
        progress = { 0.75f },
        modifier = modifier.graphicsLayer { rotationZ = angle },
        color = Pal.muted,
        strokeWidth = 2.dp,
        gapSize = 0.dp,
    )
}

@Composable
private fun StepCell(step: ImportStep, modifier: Modifier) {
    // The when covers all four states, so a new state fails to compile until it is handled here
    // and below.
    val statusText = when (step.state) {
        ImportStep.State.waiting -> "WAITING"
        ImportStep.State.reading -> "READING"
        ImportStep.State.done -> "DONE"
        ImportStep.State.failed -> "FAILED"
    }
    val statusColor = when (step.state) {
        ImportStep.State.waiting -> Pal.faint
        ImportStep.State.reading -> Pal.muted
        ImportStep.State.done -> Pal.green
        ImportStep.State.failed -> Pal.red
    }

    Column(
        modifier
            .semantics(mergeDescendants = true) {
                // Merged semantics read the cell as one item; for example, a reading step is
                // announced as its label followed by ", reading".
                contentDescription = "${step.label}, ${statusText.lowercase()}"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.xs),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
        ) {
            // Waiting steps dim their label. Every other state shows it in full ink with an icon
            // or spinner beside it.
            Text(step.label, style = FontScale.dataL.style, color = if (step.state == ImportStep.State.waiting) Pal.faint else Pal.ink)
            when (step.state) {
                ImportStep.State.waiting -> Unit
                ImportStep.State.reading -> ReadingSpinner(Modifier.size(14.dp))
                ImportStep.State.done -> Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = Pal.green)
                ImportStep.State.failed -> Icon(Icons.Filled.Close, null, Modifier.size(14.dp), tint = Pal.red)
            }
        }
        Text(statusText, style = FontScale.label.style.copy(letterSpacing = 1.sp), color = statusColor)
    }
}

// ───────────────── The collapsed state: simple progress accessory ─────────────────

/**
 * The folded form of a running import: a progress bar and percent only. Tapping it unfolds the
 * import page, where [ImportProgressView] shows the steps.
 */
@Composable
fun ImportAccessoryBar(progress: Double, onUnfold: () -> Unit) {
    // Example: 0.456 becomes 46 percent, and an overshoot of 1.2 is clamped to show 100 percent.
    val value = progress.coerceIn(0.0, 1.0)
    val percentage = (value * 100.0).roundToInt()
    Row(
        Modifier.fillMaxWidth().background(Pal.card).clickable(onClick = onUnfold)
            .semantics(mergeDescendants = true) {
                contentDescription = "Importing schedule, $percentage percent. Shows the import page."
            }
            .padding(horizontal = Space.l, vertical = Space.s),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        Icon(
            imageVector = Glyphs.arrowDownCircle,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Pal.blue,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "Importing schedule",
                color = Pal.ink,
                maxLines = 1,
                style = TextToken.sans(13f, FontWeight.SemiBold).style,
            )
            PlainProgressBar(progress = value.toFloat(), modifier = Modifier.fillMaxWidth())
        }
        // A fixed 36 dp width keeps the bar length steady as the percent changes digit count.
        Text(
            text = "$percentage%",
            modifier = Modifier.width(36.dp),
            color = Pal.muted,
            style = TextToken.mono(12f, FontWeight.SemiBold).style,
            textAlign = TextAlign.End,
        )
    }
}

// ───────────────────────── Debug open trigger ─────────────────────────

/**
 * In debuggable builds, opens the import flow from a marker file ("<month> <count>", both
 * optional); the file is deleted once read.
 */
@Composable
private fun DebugOpenTrigger(host: ImportHost, settings: Settings) {
    val context = LocalContext.current.applicationContext
    LaunchedEffect(Unit) {
        // Checks the application's debuggable flag, so the marker is ignored entirely in other
        // builds.
        if (!isDebuggable(context)) return@LaunchedEffect
        val marker = File(context.filesDir, "debug-open-import")
        if (!marker.exists()) return@LaunchedEffect
        // The text is trimmed and split on single spaces. The first part is the month and the
        // second the count. An empty file yields one empty part, which falls back to the current
        // month.
        val parts = marker.readText().trim().split(" ")
        // Deleted before the import starts, so the marker triggers at most one import.
        marker.delete()
        val ym = parts.getOrNull(0)?.ifEmpty { null } ?: YearMonth.current().string
        // A missing or non-numeric count defaults to one month.
        val months = parts.getOrNull(1)?.toIntOrNull() ?: 1
        Log.i("CaldaZo", "debug: opening import $ym x$months")
        // The company and base come from settings. Only the month and count come from the marker.
        host.startImport(settings.companyID, settings.base, ym, months)
    }
}

/**
 * FLAG_DEBUGGABLE is a bit in applicationInfo.flags, so the test masks it and compares with zero.
 */
private fun isDebuggable(context: Context): Boolean =
    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/**
 * Start an import flow, or unfold the one that is already open.
 */
fun ImportHost.startImport(
    companyID: String,
    base: String,
    targetMonth: String,
    monthCount: Int,
    onClose: () -> Unit = {},
) {
    // With a request already open, the new arguments, onClose included, are ignored, and the
    // screen is only unfolded.
    if (request != null) {
        folded = false                          // reopen the import already in progress
        return
    }
    // Otherwise a new request is built from the arguments and handed to the host together with
    // onClose.
    open(ImportHost.Request(companyID, base, targetMonth, monthCount), onClose)
}

// The 18 dp white up-arrow icon.
internal val arrowUpIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }
