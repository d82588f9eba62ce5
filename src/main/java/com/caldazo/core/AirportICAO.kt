package com.caldazo.core

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Airport code → ICAO mapping, decoded from the bundled `airport-icao` asset.
 */
object AirportICAO {
    /**
     * Decoded once on first access. The Kotlin default lazy is synchronized.
     */
    private val cached: Map<String, String> by lazy { decode() }

    /** The bundled map. Cached after first call. */
    fun bundled(): Map<String, String> = cached

    /**
     * A null decode result becomes an empty map, which stays cached with no retry.
     */
    private fun decode(): Map<String, String> =
        BundledJSON.decodeStream(
            "airport-icao",
            MapSerializer(String.serializer(), String.serializer()),
        ) ?: emptyMap()
}
