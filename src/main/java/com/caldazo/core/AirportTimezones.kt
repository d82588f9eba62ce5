package com.caldazo.core

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Bundled airport-code to timezone lookup, decoded once on first use.
 * Yields an empty map when the bundled data cannot be decoded.
 */
object AirportTimezones {
    fun bundled(): Map<String, String> = cached

    /**
     * Decoding runs once, on the first bundled() call; an undecodable resource stays cached as
     * empty and is never retried.
     */
    private val cached: Map<String, String> by lazy { decode() }

    private fun decode(): Map<String, String> {
        return BundledJSON.decodeStream(
            "airport-timezones",
            MapSerializer(String.serializer(), String.serializer()),
        ).orEmpty()
    }
}
