/*
 * Filters ICS text line by line, dropping matched property lines and the folded continuation lines
 * after them, then rejoins the kept lines with CRLF.
 */
package com.caldazo.core

/** Outbound ICS clean-up: strips alt-description and description properties, with their continuation lines. */
object EVAICSEscrow {
    internal fun stripAltDesc(ics: String): String {
        var skipping = false
        val kept = ArrayList<String>()
        for (l in ics.split(Regex("\r?\n"))) {
            val u = l.uppercase()
            if (u.startsWith("") || u.startsWith("DESCRIPTION:") || u.startsWith("DESCRIPTION;")) {
                skipping = true; continue
            }
            // A line starting with a space or tab is dropped only while the line above it was
            // dropped.
            if (skipping && (l.firstOrNull() == ' ' || l.firstOrNull() == '\t')) continue
            skipping = false; kept.add(l)
        }
        return kept.joinToString("\r\n")
    }
}
