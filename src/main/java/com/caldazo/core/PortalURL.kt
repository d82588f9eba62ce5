package com.caldazo.core

/**
 * Validate Portal URLs and read their query parameters.
 *
 * A detail href may not be a valid URI as given; it is then percent-encoded and checked again.
 */
public object PortalURL {
    public const val root: String = "https://www.evaeagle.com"
    public const val scheduleMain: String = "${root}/Schedule/CrewSchedule/Main.aspx"
    public const val crewLogHours: String = "${root}/Information/Personal/CrewLogHours/Main.aspx"
    public const val confirmFlightDuty: String = "${root}/Schedule/ConfirmFlightDuty/Main.aspx"

    /**
     * Get the detail URL: [href] itself if valid, else its percent-encoded form if that is valid.
     * Return null if neither is a valid URL.
     */
    public fun detail(href: String): String? {
        // A valid href is returned untouched, so its existing %XX escapes are not encoded twice.
        if (isValidURL(href)) return href
        // '%' is not in the allowed set, so an escape already in an invalid href becomes %25XX. A
        // space becomes %20.
        val encoded = percentEncode(href, urlQueryAllowed)
        if (isValidURL(encoded)) return encoded
        return null
    }

    /** Characters left unencoded besides ASCII letters and digits. */
    private const val urlQueryAllowed: String = "-._~!\$&'()*+,;=:@/?"

    /**
     * Valid means parseable by java.net.URI, which also accepts relative references.
     */
    private fun isValidURL(s: String): Boolean = try { java.net.URI(s); true } catch (e: java.net.URISyntaxException) { false }

    // Minimal percent-encoding over the UTF-8 bytes of the string.
    private const val HEX = "0123456789ABCDEF"
    private fun percentEncode(s: String, allowed: String): String {
        val out = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed. Masking gives 0..255, so é (UTF-8 C3 A9) encodes as %C3%A9.
            val c = b.toInt() and 0xFF
            if (('a'.code <= c && c <= 'z'.code) || ('A'.code <= c && c <= 'Z'.code)
                || ('0'.code <= c && c <= '9'.code) || allowed.indexOf(c.toChar()) >= 0) {
                out.append(c.toChar())
            } else {
                out.append('%').append(HEX[c shr 4]).append(HEX[b.toInt() and 0x0F])
            }
        }
        return out.toString()
    }
    private fun percentDecode(s: String): String {
        val buf = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            // Only a % followed by two hex digits is decoded. Anything else, including '+', is
            // kept as is.
            val byte = if (s[i] == '%' && i + 2 < s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
            if (byte != null) { buf.write(byte); i += 3 } else { buf.write(s[i].toString().toByteArray(Charsets.UTF_8)); i += 1 }
        }
        return buf.toByteArray().toString(Charsets.UTF_8)
    }

    /** Get the percent-decoded FltStartDate query parameter of [url], or "" if absent. */
    public fun startDate(url: String): String {
        val rawQuery: String? = try { java.net.URI(url).rawQuery } catch (e: java.net.URISyntaxException) { null }
        if (rawQuery == null) return ""
        for (keyValue in rawQuery.split("&")) {
            if (keyValue.substringBefore("=") != "FltStartDate") continue
            // A key with no '=' yields "". Only the first FltStartDate pair is used, so
            // "FltStartDate=a%20b" gives "a b".
            return percentDecode(keyValue.substringAfter("=", ""))
        }
        return ""
    }
}
