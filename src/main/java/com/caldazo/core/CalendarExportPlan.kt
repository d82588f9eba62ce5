/*
 * Parses date-time and date-only strings into UTC instants. It reads regex groups, checks field
 * ranges, builds the wall time as if it were UTC, and then subtracts any offset.
 */
package com.caldazo.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

private val isoDateTimeRegex = Regex("")
private val isoDayRegex = Regex("")

fun calendarParseISO(value: String, allowFraction: Boolean = false): Instant? {
    val match = isoDateTimeRegex.find(value) ?: return null
    val parts = match.groupValues
    val fractionPart = parts[7]
    // Fractional seconds are rejected unless the caller passes allowFraction.
    if (fractionPart.isNotEmpty() && !allowFraction) return null

    val year = parts[1].toInt()
    val month = parts[2].toInt()
    val day = parts[3].toInt()
    val hour = parts[4].toInt()
    val minute = parts[5].toInt()
    val second = parts[6].toInt()
    // Building from the first of the month plus days means day 31 or hour 24 rolls forward (April
    // 31 becomes May 1) instead of throwing.
    if (month !in 1..12 || day !in 1..31 || hour !in 0..24 || minute !in 0..59 || second !in 0..59) return null

    val offsetSeconds =
        parts[8].takeIf { it.isNotEmpty() }?.let { tail ->
            val sign = if (tail.first() == '-') -1 else 1
            val normalized = tail.drop(1).replace(":", "")
            val hours = normalized.substring(0, 2).toInt()
            val minutes = if (normalized.length > 2) normalized.drop(2).toInt() else 0
            sign * (hours * 3600 + minutes * 60)
        } ?: 0

    val fractionNanos =
        if (fractionPart.isEmpty()) 0L
        else fractionPart.take(9).padEnd(9, '0').toLong()

    return LocalDate.of(year, month, 1)
        .plusDays((day - 1).toLong())
        .atStartOfDay()
        .plusHours(hour.toLong())
        .plusMinutes(minute.toLong())
        .plusSeconds(second.toLong())
        .toInstant(ZoneOffset.UTC)
        .minusSeconds(offsetSeconds.toLong())
        .plusNanos(fractionNanos)
}

fun calendarParseDay(value: String): Instant? {
    val match = isoDayRegex.find(value) ?: return null
    val year = match.groupValues[1].toIntOrNull() ?: return null
    val month = match.groupValues[2].toInt()
    val day = match.groupValues[3].toInt()
    if (month !in 1..12 || day !in 1..31) return null
    return LocalDate.of(year, month, 1).plusDays((day - 1).toLong()).atStartOfDay().toInstant(ZoneOffset.UTC)
}

internal fun String.paddedToWidth(width: Int): String = padEnd(width, ' ')
