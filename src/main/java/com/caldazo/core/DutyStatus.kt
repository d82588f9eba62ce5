package com.caldazo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status of a duty entry.
 *
 * Serialised by its `rawValue`: the `@SerialName` pins the wire value to the
 * `rawValue` string.
 */
@Serializable
enum class DutyStatus(val rawValue: String) {
    @SerialName("PLANNED") planned("PLANNED"),
    @SerialName("FLOWN") flown("FLOWN"),
    @SerialName("CONFIRMED") confirmed("CONFIRMED");

    /**
     * Matching is case-sensitive, so "flown" returns `null`.
     */
    companion object {
        /** Parses a raw `status` value by exact match, or `null` if unknown. */
        fun from(raw: String): DutyStatus? = entries.firstOrNull { it.rawValue == raw }
    }
}
