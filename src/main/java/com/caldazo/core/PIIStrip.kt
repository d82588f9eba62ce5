package com.caldazo.core

import java.io.File

/**
 * Removes colleagues' crew cards (position, qualifier, names, company ID) from a portal page
 * before it is kept as an escrow copy. Running it again on a stripped page changes nothing.
 */
object PIIStrip {
    private val crewCardKeys = setOf("position", "qualifier", "english name", "chinese name", "also known as", "company id")
    private const val LI = "(?s)<li\\b[^>]*>(.*?)</li>"

    fun stripCrewCards(html: String): StripCrewCardsResult {
        var removed = 0
        val stripped = HTMLRegex.regex(LI).replace(html) { match ->
            val text = HTMLRegex.trim(HTMLRegex.stripTags(match.groupValues[1]))
            val key = HTMLRegex.trimSpaces(text.substringBefore(':', "")).lowercase()
            when {
                key !in crewCardKeys -> match.value
                else -> {
                    if (key == "position") removed++
                    ""
                }
            }
        }
        return StripCrewCardsResult(stripped, removed)
    }

    /** Rewrites every raw_grab row whose page still holds crew cards; returns the rows changed. */
    fun purgeRawGrabRows(db: Db): Int {
        val rows = db.query("SELECT id, html FROM raw_grab") { it.string("id") to it.string("html") }
        var changed = 0
        for ((id, html) in rows) {
            val stripped = stripCrewCards(html).html
            if (stripped == html) continue
            db.execute("UPDATE raw_grab SET html = ? WHERE id = ?", stripped, id)
            changed++
        }
        return changed
    }

    /** Strips the escrow files in [dir]; returns the files changed. */
    fun purgeFiles(dir: File): Int {
        var changed = 0
        for (file in dir.listFiles().orEmpty()) {
            if (!file.isFile || file.name.startsWith(".")) continue
            val html = file.readText()
            val stripped = stripCrewCards(html).html
            if (stripped == html) continue
            RawGrabStore.writeAtomically(file, stripped.toByteArray(Charsets.UTF_8))
            changed++
        }
        return changed
    }
}
