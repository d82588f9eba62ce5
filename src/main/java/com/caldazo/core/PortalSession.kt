package com.caldazo.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Portal session-lifecycle classifier: where the portal session currently sits.
 *
 * The WebView-free core takes page URL + DOM facts in and gives a [PortalState] out, so it is
 * unit-testable.
 *
 * Detection rules (mirrored by the injected [pageFactsJS] / [deadPageJS] scripts):
 *  - href is about:blank or has no host yet → .blank (pre-navigation)
 *  - href contains /SessionTimeout.aspx → .timeout
 *  - host is ideservices.evaair.com → .ide
 *  - #EMP_ID field present → the login page; .loginIDE when the LoginType value is "IDE",
 *    otherwise .login
 *  - /Schedule/CrewSchedule/Main.aspx + #ddlScheduleMn present → .schedule
 *  - anything else → .other
 */
public object PortalSession {

    /** One page-load fact snapshot, as produced by [pageFactsJS]. */
    @Serializable
    public data class PageFacts(
        public var href: String,
        public var host: String,
        public var loginField: Boolean,
        public var loginType: String, // value of the LoginType element, "" when absent
        public var monthPicker: Boolean,
    )

    public const val loginFieldID: String = "EMP_ID" // login form's ID field
    public const val loginTypeID: String = "LoginType" // login type element id
    public const val ideLoginType: String = "IDE" // login type value that marks the .loginIDE page
    public const val ideHost: String = "ideservices.evaair.com"
    public const val timeoutPath: String = "/SessionTimeout.aspx"
    public const val schedulePath: String = "/Schedule/CrewSchedule/Main.aspx"
    public const val monthPickerSelector: String = "#ddlScheduleMn"

    /**
     * The page-side dead-session test: true on the timeout URL, or when the login form's
     * #EMP_ID field is present.
     */
    public val deadPageJS: String = "(location.href.indexOf('${timeoutPath}') >= 0 || document.getElementById('${loginFieldID}') !== null)"

    /**
     * The page-side snapshot the classifier [state] feeds on. Returns a JSON string
     * (see [PageFacts]).
     */
    public val pageFactsJS: String = """
        return JSON.stringify({
            href: location.href, host: location.hostname,
            loginField: document.getElementById('${loginFieldID}') !== null,
            loginType: document.getElementById('${loginTypeID}')?.value ?? '',
            monthPicker: document.querySelector('${monthPickerSelector}') !== null });
    """.trimIndent()

    /** True when [url] (in-progress load) or [html] (last-settled content) shows a portal-dead
     *  page: the timeout page or the server-rendered login page. */
    public fun isDead(url: String, html: String): Boolean =
        url.contains(timeoutPath)
            // match the element id attribute, not just the bare "EMP_ID" substring
            || html.contains("id=\"${loginFieldID}\"")

    /**
     * Classify one page-load fact snapshot deserialized from the JSON returned by [pageFactsJS].
     */
    public fun state(f: PageFacts): PortalState {
        // Checked first: before navigation there is no host, so the later host and path tests
        // would mean nothing.
        if (f.href == "about:blank" || f.host.isEmpty()) return PortalState.blank // pre-navigation frame, no host yet
        // The timeout URL wins over the host and login checks, so a timeout page reads timeout on
        // any host.
        if (f.href.contains(timeoutPath)) return PortalState.timeout
        // Any non-timeout page on this host reads ide, even one that shows the login field.
        if (f.host == ideHost) return PortalState.ide
        // Tested before the schedule rule, so a login form on the schedule path still reads as a
        // login page.
        if (f.loginField) return if (f.loginType == ideLoginType) PortalState.loginIDE else PortalState.login
        // The path alone is not enough; the month picker must also be present.
        if (f.href.contains(schedulePath) && f.monthPicker) return PortalState.schedule
        return PortalState.other
    }

    /**
     * Extra keys in the snapshot are ignored, but a missing key still fails decoding and reads as
     * other.
     */
    private val factsDecoder: Json = Json { ignoreUnknownKeys = true }
    /** Decode [pageFactsJS]'s string result — a null or malformed blob reads as OTHER (a probe that
     *  returned nothing tells us nothing, it never manufactures a TIMEOUT). */
    public fun state(factsJSON: String?): PortalState {
        if (factsJSON == null) return PortalState.other
        // Any decode failure maps to other, never to timeout or a login state.
        val facts = try { factsDecoder.decodeFromString(PageFacts.serializer(), factsJSON) } catch (e: SerializationException) { return PortalState.other } catch (e: IllegalArgumentException) { return PortalState.other }
        return state(facts)
    }
}
