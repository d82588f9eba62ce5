package com.caldazo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Entry provenance, with the raw value a source is looked up by. */
@Serializable
enum class EntrySource(val rawValue: String) {
    @SerialName("") portal("PORTAL"),
    llm(""),
    ics("");

    companion object {
        fun from(raw: String): EntrySource? = entries.firstOrNull { it.rawValue == raw }
    }
}
