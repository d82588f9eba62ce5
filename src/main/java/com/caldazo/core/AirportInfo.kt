package com.caldazo.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Because elev defaults to null, bundled entries without an elevation still decode, while every
 * other field must be present.
 */
@Serializable
data class AirportInfo(
    val name: String,
    val city: String,
    val state: String,
    val country: String,
    val elev: Int? = null,
    val lat: Double,
    val lon: Double,
    val tz: String,
) {
    companion object {
        internal fun bundled(): Map<String, AirportInfo> = cached

        /**
         * The code is trimmed and uppercased before lookup, so only uppercase keys in the bundled
         * map can match; unknown codes return null.
         */
        fun info(code: String): AirportInfo? {
            val key = HTMLRegex.trim(code).uppercase()
            return bundled()[key]
        }

        /**
         * Decoded at most once, on first access; a null decode result becomes an empty map, so
         * lookups then return null rather than failing.
         */
        private val cached: Map<String, AirportInfo> by lazy {
            BundledJSON.decodeStream<Map<String, AirportInfo>>(
                "airport-info",
                MapSerializer(String.serializer(), serializer()),
            ).orEmpty()
        }
    }
}
