package com.caldazo.app.plan

import com.caldazo.app.PortalPage
import com.caldazo.core.PortalPageDriver

/** An enrichment driver plus the host page that must be destroyed on close. */
class OpenedDriver(
    val driver: PortalPageDriver,
    /** Non-null only for the live page driver; the synthetic driver passes null. */
    private val page: PortalPage?,
) {
    /**
     * With no page, as for the synthetic driver, this does nothing.
     */
    fun close() { page?.destroy() }
}
