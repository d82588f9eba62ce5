/*
 * Lists change categories, each keyed by the raw string it is looked up by.
 */
package com.caldazo.core

/** 变更类别（按 rawValue 查找）。 */
enum class ChangeKind(val rawValue: String) {
    added("added"),
    removed("removed"),
    changed("changed"),
    crew("crew"),
    hours("hours"),
    confirmed("confirmed"),
    deleted("deleted");

    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown string gives null.
         */
        fun from(raw: String): ChangeKind? = entries.firstOrNull { it.rawValue == raw }
    }
}
