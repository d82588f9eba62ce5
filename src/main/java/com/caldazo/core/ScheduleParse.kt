package com.caldazo.core

/** "(?U)" when the regex engine accepts that flag, otherwise empty. */
val unicodeRegexFlag: String = if (runCatching { Regex("(?U)x") }.isSuccess) "(?U)" else ""

/** Strips the numeric "@" suffix that tells same-key non-flights apart. */
fun plainNonFlightCode(flightNo: String): String {
    val at = flightNo.lastIndexOf('@')
    val tail = if (at < 0) "" else flightNo.substring(at + 1)
    // Strips only an all-digit tail after the last "@", which covers both an HHMM and a position
    // suffix. A bare or non-numeric "@" tail is kept.
    val isDeparture = tail.isNotEmpty() && tail.codePoints().allMatch { cp -> HTMLRegex.isNumber(cp) }
    if (!isDeparture) return flightNo
    return flightNo.substring(0, at)
}
