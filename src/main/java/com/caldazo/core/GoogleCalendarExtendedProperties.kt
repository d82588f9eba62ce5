package com.caldazo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The event's app-private key/value properties, in the calendar API's wire shape. */
@Serializable
data class GoogleCalendarExtendedProperties(
    @SerialName("private") val privateProperties: Map<String, String>,
)
