package com.caldazo.app.import_

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

/** Keeps the pooled pages' web views as real child views of a host
 *  container, each sized widthDp × 640 dp. When the container changes,
 *  every attached view is moved over to the new one. */
object PageHost {
    private val attached = mutableListOf<Pair<WebView, Int>>()

    var container: ViewGroup? = null
        set(value) {
            // Setting the same container again would otherwise remove and re-add every view.
            if (field == value) return
            // With a null container the views end up unparented but stay tracked.
            for ((wv, _) in attached) (wv.parent as? ViewGroup)?.removeView(wv)
            field = value
            for ((wv, _) in attached) place(wv)
        }

    /** Take `wv` (detaching it from its current parent), remember its
     *  width and add it to the container, if there is one. */
    fun attach(wv: WebView, widthDp: Int = 360) {
        (wv.parent as? ViewGroup)?.removeView(wv)
        // Re-attaching replaces the old entry, so each view is listed once and takes the new
        // width.
        attached.removeAll { it.first == wv }
        attached.add(wv to widthDp)
        place(wv)
    }

    fun detach(wv: WebView) {
        attached.removeAll { it.first == wv }
        (wv.parent as? ViewGroup)?.removeView(wv)
    }

    private fun place(wv: WebView) {
        // Without a container the view is only recorded, and the setter places it later.
        val c = container ?: return
        val density = wv.resources.displayMetrics.density
        // At density 2.0 and width 360 this gives 720 × 1280 px.
        val widthDp = attached.first { it.first === wv }.second
        c.addView(wv, FrameLayout.LayoutParams(
            (widthDp * density).toInt(), (640 * density).toInt()))
    }
}
