/*
 * Holds an event's start and end instants with the time zone they belong to.
 */
package com.caldazo.core

import java.time.Instant
import java.time.ZoneId

data class EventBoundsResult(
    val startDate: Instant,
    val endDate: Instant,
    val timeZone: ZoneId
)
