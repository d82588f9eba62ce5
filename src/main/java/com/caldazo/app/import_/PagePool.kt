package com.caldazo.app.import_

import android.content.Context

import com.caldazo.app.PortalPage

/** Tracks the open PortalPages; each page's web view is hosted by
 *  PageHost until the page is closed. */
class PagePool(private val appContext: Context) {
    private val live = mutableListOf<PortalPage>()

    fun open(): PortalPage = PortalPage(appContext).also {
        live.add(it)
        PageHost.attach(it.webView)
    }

    fun close(t: PortalPage) {
        live.remove(t)
        // The view leaves the host before it is destroyed.
        PageHost.detach(t.webView)
        t.destroy()
    }

    fun closeAll() {
        // This iterates a copy, because close removes each page from live.
        live.toList().forEach(::close)
    }
}
