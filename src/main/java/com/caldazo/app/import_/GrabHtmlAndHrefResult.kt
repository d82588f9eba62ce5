/*
 * Runs a script in the page that returns its full serialized HTML and current URL as a two-element
 * array, passed back untyped.
 */
package com.caldazo.app.import_

import com.caldazo.app.PortalPage

internal class GrabHtmlAndHrefResult(
    private val page: PortalPage,
) {
    suspend fun run(): Any? =
        page.callJavaScript(
            """
            return [
                document.documentElement.outerHTML,
                location.href
            ];
            """.trimIndent()
        )
}
