package com.caldazo.core

object HTMLRegex {
    /** Prefixes the shared Unicode flag so `\s` / `\d` shorthands match Unicode whitespace/digits. */
    fun regex(pattern: String): Regex = Regex("$unicodeRegexFlag$pattern")

    /**
     * Returns null when nothing matches or group 1 did not take part in the match.
     */
    fun firstGroup(pattern: String, text: String): String? =
        regex(pattern).find(text)?.groups?.get(1)?.value

    fun allMatches(pattern: String, text: String, group: Int): List<String> =
        regex(pattern).findAll(text).mapNotNull { it.groups[group]?.value }.toList()

    fun decodeEntities(s: String): String =
        s.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
            // Last, so an escaped "&amp;lt;" stays the literal text "&lt;".
            .replace("&amp;", "&")

    fun stripTags(s: String, keepBreaks: Boolean = false): String {
        var out = s
        // Breaks must become newlines before the general tag pattern runs, or it would delete them
        // first.
        if (keepBreaks) out = regex("<br\\s*/?>").replace(out, "\n")
        out = regex("<[^>]+>").replace(out, "")
        return decodeEntities(out)
    }

    /**
     * The name goes into the pattern unescaped. In the value only '+' becomes a space; percent
     * escapes stay as they are.
     */
    fun urlParam(url: String, name: String): String? =
        firstGroup("[?&]$name=([^&]*)", url)?.replace("+", " ")

    /** Tab or any Unicode space separator (Zs); line breaks are not included. */
    private fun isSpace(c: Char): Boolean =
        c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()

    private fun isSpaceOrNewline(c: Char): Boolean =
        c in '\t'..'\r' || c == '\u0085' || // \t\n\x0B\f\r + NEL
            isSpace(c) ||
            Character.getType(c).let {
                it == Character.LINE_SEPARATOR.toInt() || it == Character.PARAGRAPH_SEPARATOR.toInt()
            }

    fun trim(s: String): String {
        var start = 0
        var end = s.length - 1
        var trimmingStart = true
        // Advances start past leading whitespace, then walks end back. For empty or all-whitespace
        // input the indices cross and the result is "".
        while (start <= end) {
            val c = if (trimmingStart) s[start] else s[end]
            if (isSpaceOrNewline(c)) {
                if (trimmingStart) start++ else end--
            } else if (trimmingStart) {
                trimmingStart = false
            } else {
                break
            }
        }
        return s.substring(start, end + 1)
    }

    /** Trims tabs and space separators only, leaving line breaks in place. */
    fun trimSpaces(s: String): String {
        var start = 0
        var end = s.length - 1
        var trimmingStart = true
        while (start <= end) {
            val c = if (trimmingStart) s[start] else s[end]
            if (isSpace(c)) {
                if (trimmingStart) start++ else end--
            } else if (trimmingStart) {
                trimmingStart = false
            } else {
                break
            }
        }
        return s.substring(start, end + 1)
    }

    /** Unicode number categories Nd/Nl/No. */
    fun isNumber(codePoint: Int): Boolean =
        when (Character.getType(codePoint)) {
            Character.DECIMAL_DIGIT_NUMBER.toInt(), Character.LETTER_NUMBER.toInt(), Character.OTHER_NUMBER.toInt() -> true
            else -> false
        }

    /** Index of the first Unicode-number code point, or the string length if there is none. */
    fun firstNumberIndex(s: String): Int {
        var i = 0
        while (i < s.length) {
            // Steps by code point so supplementary-plane digits are found. The returned index
            // counts UTF-16 chars.
            val cp = s.codePointAt(i)
            if (isNumber(cp)) return i
            i += Character.charCount(cp)
        }
        return s.length
    }
}
