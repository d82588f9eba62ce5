package com.caldazo.core

import kotlinx.serialization.Serializable

/**
 * Google Calendar's event start/end in Google's flat wire shape: either a `dateTime` paired
 * with its `timeZone`, or an all-day `date`. All fields are optional.
 */
@Serializable
data class GoogleCalendarEventDateResource(
    var date: String? = null,
    var dateTime: String? = null,
    var timeZone: String? = null,
) {
    /**
     * Build the Google-shaped value from a [GoogleCalendarEventDate].
     */
    constructor(date: GoogleCalendarEventDate) : this(
        date = (date as? GoogleCalendarEventDate.Date)?.value,
        dateTime = (date as? GoogleCalendarEventDate.DateTime)?.value,
        timeZone = (date as? GoogleCalendarEventDate.DateTime)?.timeZone,
    )
}
