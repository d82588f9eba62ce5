package com.caldazo.core

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.serializer

/**
 * One-shot JSON decoder for bundled resources — loads the resource and decodes it in a single
 * call. Returns null when the resource is missing or malformed.
 */
object BundledJSON {
    /** Non-strict: unknown keys are ignored. */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Reified T lets the serializer be resolved at the call site. The resource is named without
     * its .json suffix.
     */
    inline fun <reified T> decode(resource: String): T? =
        decodeStream(resource, serializer<T>())

    fun <T> decodeStream(resource: String, deserializer: DeserializationStrategy<T>): T? {
        // The leading slash resolves the name from the classpath root, and a missing resource
        // gives null.
        val stream = BundledJSON::class.java.getResourceAsStream("/$resource.json") ?: return null
        // Any decode failure gives null, and the stream is closed either way.
        return runCatching {
            stream.use { json.decodeFromStream(deserializer, it) }
        }.getOrNull()
    }
}
