package com.caldazo.core

/**
 * Aircraft tail ↔ model mapping, persisted in the `aircraft` table.
 *
 * Tail normalization: keep letters and characters accepted by [isUnicodeNumber],
 * drop everything else, uppercase. User input is normalized at save + lookup.
 */
object AircraftStore {
    /** Keep only letters and digits; uppercase. */
    internal fun normalizeTail(tail: String): String =
        tail
            .filter { it.isLetter() || it.isUnicodeNumber() }
            .uppercase()

    /** Insert or replace an override. */
    fun upsert(
        tail: String,
        model: String,
        db: Db,
    ) {
        // Tails that normalize alike, such as "abc" and "ABC", share one row, so the later save
        // replaces the model.
        db.execute(
            "INSERT OR REPLACE INTO aircraft (tail, model) VALUES (?, ?)",
            normalizeTail(tail),
            model,
        )
    }

    /** Returns the model string for a tail, or null if unknown. */
    fun model(
        tail: String,
        db: Db,
    ): String? =
        db.stringOrNull(
            "SELECT model FROM aircraft WHERE tail = ?",
            normalizeTail(tail),
        )

    /**
     * Tails come back as stored, sorted by that stored form.
     */
    fun allTails(db: Db): List<AllTailsResult> =
        db.query(
            "SELECT tail, model FROM aircraft ORDER BY tail",
        ) {
            AllTailsResult(tail = it.string("tail"), model = it.stringOrNull("model"))
        }

    /**
     * Lookup a model in the given tail list by normalized tail.
     */
    fun lookup(
        tail: String,
        `in`: List<AllTailsResult>,
    ): String? {
        val key = normalizeTail(tail)
        // Input with no kept characters returns null rather than matching a stored tail that
        // normalizes to empty.
        if (key.isEmpty()) return null
        // Stored tails are normalized again before comparing. The first match in list order wins.
        return `in`.firstOrNull { normalizeTail(it.tail) == key }?.model
    }
}
