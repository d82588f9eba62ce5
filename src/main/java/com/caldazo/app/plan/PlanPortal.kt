package com.caldazo.app.plan

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.webkit.CookieManager
import com.caldazo.app.PortalPage
import com.caldazo.app.Settings
import com.caldazo.core.LogbookEntryRecord
import com.caldazo.core.PortalPageDriver
import com.caldazo.core.PortalURL

/** True if an ASP.NET_SessionId cookie exists for the portal. Pure cookie check,
 *  no navigation. */
fun hasPortalSession(): Boolean =
    CookieManager.getInstance()
        .getCookie(PortalURL.root)
        ?.contains("ASP.NET_SessionId") == true

// Debug builds only: the setting's value, with an empty value read as unset (null).
fun debugFlag(context: Context, settings: Settings, key: String): String? =
    if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        // An empty value becomes null, so clearing the setting turns the flag off.
        settings.getString(key).ifEmpty { null }
    } else null

/**
 * Choose the enrichment transport for one entry. Debug builds may use a synthetic driver;
 * returns null when there is no portal session.
 */
fun openDutyDriver(context: Context, settings: Settings, record: LogbookEntryRecord): OpenedDriver? {
    // Any non-empty value selects the synthetic driver before the session check, so it works
    // without a portal login.
    if (debugFlag(context, settings, "debug.synthEnrich") != null) {
        val companyID = settings.companyID
        return OpenedDriver(SyntheticDutyPageDriver(record, companyID), null)
    }

    if (!hasPortalSession()) {
        Log.i("CaldaZo", "duty enrich skipped: no portal session cookie")
        return null
    }
    // The page goes into OpenedDriver so that close() destroys it. Every non-null result needs
    // close().
    val page = PortalPage(context)
    return OpenedDriver(PortalPageDutyDriver(page), page)
}
