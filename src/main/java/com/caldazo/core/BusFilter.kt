/*
 * Maps the three bus filter choices to display strings and back by exact text.
 */
package com.caldazo.core

/** Airport-based bus filter. */
enum class BusFilter(val rawValue: String) {
    fromEVA("From EVA"),
    toEVA("To EVA"),
    all("All");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "all" returns null while "All" returns all.
         */
        fun from(raw: String): BusFilter? = entries.firstOrNull { it.rawValue == raw }
    }
}
