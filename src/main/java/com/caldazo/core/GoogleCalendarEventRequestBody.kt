/*
 * Defines the serializable event body, with a secondary constructor that maps a payload onto it.
 */
package com.caldazo.core

import kotlinx.serialization.Serializable

@Serializable
data class GoogleCalendarEventRequestBody(
    var summary: String,
    var location: String,
    var description: String,
    var start: GoogleCalendarEventDateResource,
    var end: GoogleCalendarEventDateResource,
    var extendedProperties: GoogleCalendarExtendedProperties
) {
    /**
     * Text fields copy directly and dates are wrapped as resources; the stable ID has no field of
     * its own, so it goes in the extended properties under caldaZoStableID.
     */
    constructor(payload: GoogleCalendarEventPayload) : this(
        summary = payload.summary,
        location = payload.location,
        description = payload.description,
        start = GoogleCalendarEventDateResource(payload.start),
        end = GoogleCalendarEventDateResource(payload.end),
        extendedProperties = GoogleCalendarExtendedProperties(mapOf("caldaZoStableID" to payload.stableID))
    )
}
