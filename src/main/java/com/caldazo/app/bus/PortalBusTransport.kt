package com.caldazo.app.bus

import android.content.Context
import android.util.Log
import com.caldazo.app.PortalPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The one-shot duty-bus read: load the HTTP-auth entry page (the credential answers the challenge),
 * POST the day-schedule query from inside the page, and hand the response to [BusPageSignIn] for
 * one [BusAttempt].
 *
 * Both slow steps are bounded: a hard 60 s bound on the load, and the form POST awaited in-page
 * under a 90 s AbortController. `location.href` already carries the resolved auth, so the browser
 * attaches its Basic header and credentials:'include' covers it. Slow is acceptable, a hang never.
 */
class PortalBusTransport(private val context: Context) : BusTransport {

  private companion object {

    const val HOST = "stbsweb.evaair.com"
    const val ENTRY_URL =
      "https://$HOST/iSBSWEB/POPUP/SBS_Inquiry_TimeTable.aspx?wk_version=E" +
        "&wk_STime=0000&wk_ETime=2359&wk_Depart=MSB&wk_Arrival=EVA"
    const val LOAD_TIMEOUT_MS = 60_000L // bounded, never forever

    // Every form control exists twice (suffixes 1 and 2), so each one is set in BOTH, and the
    // submit is the real btn_Query; empty ddls mean "no filter". `date` is passed in as an argument.
    const val QUERY_JS =
      """
            const f = document.forms[0];
            if (!f) return null;
            const fd = new FormData(f);
            for (const k of ['1', '2']) {
              const set = (id, v) => { const e = document.getElementById('ContentPlaceHolder1_' + id + k); if (e) fd.set(e.name, v); };
              set('txt_wk_date', date); set('ddl_depart', ''); set('ddl_arrival', '');
              set('ddl_s_time', '0000'); set('ddl_e_time', '2359'); set('txt_FltNo', '');
            }
            fd.set('__EVENTTARGET', 'ctl00${'$'}ContentPlaceHolder1${'$'}btn_Query');
            fd.set('__EVENTARGUMENT', '');
            const ac = new AbortController(); setTimeout(() => ac.abort(), 90000);   // AbortSignal.timeout needs WebView 103; slow is fine, never forever
            const r = await fetch(location.href, { method: 'POST', body: new URLSearchParams(fd), credentials: 'include',
                                                signal: ac.signal });
            return await r.text();
        """
  }

  /**
   * Runs on [Dispatchers.Main], where the WebView-backed [PortalPage] is driven. The page is always
   * destroyed, whatever the outcome.
   */
  override suspend fun read(date: String, credential: BusCredential?): BusAttempt =
    withContext(Dispatchers.Main) {
      val page = PortalPage(context)
      try {
        val signIn = BusPageSignIn(credential)
        // Only the bus host's challenge is answered, with whatever credential the sign-in hands out.
        page.httpAuth = { host ->
          if (host == HOST) {
            // A null answer declines the challenge rather than retrying with nothing.
            signIn.answer()?.let { cred -> cred.user to cred.password }
          } else {
            null
          }
        }
        // The entry page carries the site's HTTP Basic auth: the first load is the challenge that
        // [setHttpAuth] answers. Null means the load timed out.
        val loaded =
          withTimeoutOrNull(LOAD_TIMEOUT_MS) {
            try {
              page.load(ENTRY_URL)
              Result.success(Unit)
            } catch (e: Throwable) {
              // Rethrown so the timeout's own cancellation ends withTimeoutOrNull as null instead
              // of becoming a load failure, and so cancelling the caller still stops the read.
              if (e is CancellationException) throw e
              Result.failure(e)
            }
          }
        // A settled sign-in already has its verdict, so the query is not posted.
        val raw =
          if (signIn.settled) {
            null
          } else if (loaded == null || loaded.isFailure) {
            Log.e(
              "CaldaZo",
              "bus page did not load: ${loaded?.exceptionOrNull()?.javaClass?.simpleName ?: "timeout"}",
            )
            null
          } else {
            // A missing form returns null from the script, and any non-string result also becomes
            // null, so both reach the sign-in as "no response".
            runCatching { page.callJavaScript(QUERY_JS, mapOf("date" to date)) as? String }
              .onFailure {
                // runCatching also catches cancellation; rethrowing keeps a cancelled read from
                // being logged and turned into a null response.
                if (it is CancellationException) throw it
                Log.e("CaldaZo", "bus page failed: ${it.message}")
              }
              .getOrNull()
          }
        // Every path ends here, with null standing for "no page text".
        signIn.attempt(raw)
      } finally {
        // Destroyed on Main, inside the same withContext, whether the read returned, failed or was
        // cancelled.
        page.destroy()
      }
    }
}
