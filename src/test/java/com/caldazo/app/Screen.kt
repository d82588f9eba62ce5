package com.caldazo.app

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Reads and drives what a Compose activity shows under Robolectric, through the semantics tree:
 * the texts on screen, clicks and typing. Used by the tests and by the start command.
 */
class Screen(val activity: Activity) {
    init {
        // Frames come one per 16 ms of the looper's clock, so a composable that waits on every
        // frame (a popup polling its position) lets idle() return.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** Runs frames and main-thread work for [millis] of the looper's clock. */
    fun idle(millis: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 16).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(16)) }
        // Nothing draws here, and Compose lays out when it draws: measure and lay out each
        // Compose root, so that content composed while measuring (BoxWithConstraints) exists.
        roots().forEach { it.measureAndLayoutForTest() }
        looper.idle()
    }

    /** Idles until [condition] holds, letting background threads run; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle(48)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; the screen shows:\n${texts().joinToString("\n")}" }
            Thread.sleep(10)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) { has(text) }

    private fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // The activity's window first, then popups and dialogs, which have windows of their own.
        walk(activity.window.decorView)
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.map { windows.getRootView(it) }
            .filter { it !== activity.window.decorView && belongsHere(it) }.forEach(::walk)
        return found
    }

    /** Windows of this activity only: earlier tests' activities stay registered. */
    private fun belongsHere(view: View): Boolean =
        generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }

    private fun nodes(merged: Boolean): List<SemanticsNode> =
        roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and description on screen, in tree order. */
    fun texts(): List<String> = nodes(false).flatMap { it.words() }.filter { it.isNotBlank() }

    /** The colour that the text node showing [text] is laid out in. */
    fun textColor(text: String): Color {
        val node = nodes(false).first { text in it.words() && it.config.getOrNull(SemanticsActions.GetTextLayoutResult) != null }
        val layouts = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        return layouts.single().layoutInput.style.color
    }

    fun has(text: String): Boolean = texts().any { it == text }

    fun hasPart(part: String): Boolean = texts().any { part in it }

    /** The clickable node showing [text]; with [last], the one drawn last (the topmost layer). */
    private fun clickable(text: String, last: Boolean = false): SemanticsNode =
        nodes(true).filter { n -> text in n.words() && n.config.getOrNull(SemanticsActions.OnClick) != null }
            .let { if (last) it.lastOrNull() else it.firstOrNull() }
            ?: error("nothing clickable shows \"$text\"; the screen shows:\n${texts().joinToString("\n")}")

    fun isEnabled(text: String): Boolean =
        clickable(text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(text: String, last: Boolean = false) {
        clickable(text, last).config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    fun longClick(text: String) {
        val node = nodes(true).first { text in it.words() && it.config.getOrNull(SemanticsActions.OnLongClick) != null }
        node.config[SemanticsActions.OnLongClick].action?.invoke()
        idle()
    }

    /** Answers the activity's last permission request as a user who denies it. */
    fun denyLastPermissionRequest() {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
    }

    /** Types into the [index]th text field on screen. */
    fun type(value: String, index: Int = 0) {
        val field = nodes(true).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }
}
