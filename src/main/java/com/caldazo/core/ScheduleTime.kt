/*
 * Converts schedule times between airport-local wall-clock text and UTC ISO strings, and measures
 * minute spans between UTC strings. Local text is matched by LOCAL_RE, resolved in the zone that
 * the caller's map gives for the airport, and formatted by utcISO. UTC text goes through parseUTC
 * to become Instants for span arithmetic. splitRange splits one "HH:MM-HH:MM" range, moves the
 * arrival to the next local day when needed, and returns both ends in local and UTC form. A
 * missing or invalid timezone raises ScheduleParseError, while unreadable text mostly yields null.
 */
package com.caldazo.core

import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object ScheduleTime {

    // ── Stored date/time formats ──
    private val LOCAL_RE = Regex("""^([0-9]{1,9})-([0-9]{1,2})-([0-9]{1,2}) +([0-9]{1,2}):([0-9]{1,2}) *$""")
    /**
     * Seconds are required and the trailing Z is optional, so text without Z is still read as UTC.
     */
    private val UTC_RE = Regex("""^([0-9]{1,9})-([0-9]{1,2})-([0-9]{1,2})T([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})Z?$""")

    private val UTC_OUT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)

    @Throws(ScheduleParseError::class)
    internal fun localToUTC(value: String, airport: String, timezones: Map<String, String>): String {
        // Empty input returns before the zone lookup, so it yields "" even for an airport with no
        // timezone.
        if (value.isEmpty()) return ""
        val zone = zoneOrNull(timezones[airport])
            ?: throw ScheduleParseError("Missing timezone for airport $airport.")
        val instant = parseLocal(normalizedDatabaseDate(value), zone)
            ?: throw ScheduleParseError("Unreadable local datetime: $value.")
        return utcISO(instant)
    }

    // ── ASCII integer parsing ──

    /** Parses [s] as a Long only when it is non-empty and contains no non-ASCII characters. */
    internal fun asciiInt(s: String): Long? {
        if (s.isEmpty()) return null
        if (!s.all { it.code < 128 }) return null
        return s.toLongOrNull()
    }

    /**
     * A missing map entry and an id rejected by ZoneId.of both become null, and callers report
     * both as a missing timezone.
     */
    private fun zoneOrNull(id: String?): ZoneId? = id?.let { runCatching { ZoneId.of(it) }.getOrNull() }

    // ── UTC ↔ airport-local conversion ──

    /** Null when the wall clock is invalid (year 0 / calendar overflow) or falls in a DST gap. */
    private fun parseLocal(text: String, zone: ZoneId): Instant? {
        val m = LOCAL_RE.matchEntire(text) ?: return null
        val (y, mo, d, h, mi) = m.destructured
        // Year 0 is rejected here because LocalDateTime.of would accept it.
        if (y.toInt() == 0) return null
        val ldt = try {
            LocalDateTime.of(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
        } catch (e: DateTimeException) {
            return null
        }
        // No valid offsets means a daylight-saving gap skips this wall time. In an overlap, atZone
        // takes the earlier offset.
        if (zone.rules.getValidOffsets(ldt).isEmpty()) return null
        return ldt.atZone(zone).toInstant()
    }

    /** Turns "date HH:MM" into a local ISO date-time with seconds. */
    internal fun localISO(value: String): String? {
        val parts = value.split(" ").filter { it.isNotEmpty() }
        // Exactly two non-empty space-separated parts are needed. The time part is not checked, so
        // "09:05" becomes "T09:05:00".
        if (value.isEmpty() || parts.size != 2) return null
        return "${normalizedDatabaseDate(parts[0])}T${parts[1]}:00"
    }

    // ── HH:MM ↔ minutes ──

    internal fun minutes(fromHHMM: String): Int? {
        val p = fromHHMM.split(":").filter { it.isNotEmpty() }
        val h = p.getOrNull(0)?.let { asciiInt(it) }
        val mi = p.getOrNull(1)?.let { asciiInt(it) }
        // Unlike clockMinutes there is no range check, so "25:70" gives 1570 and "-1:30" gives
        // -30.
        if (p.size != 2 || h == null || mi == null) return null
        return (h * 60 + mi).toInt()
    }

    fun spanMinutes(from: String?, to: String?): Int? {
        val a = parseUTC(from) ?: return null
        val b = parseUTC(to) ?: return null
        // Integer division truncates toward zero, and the result is negative when to is earlier
        // than from.
        return (Duration.between(a, b).seconds / 60).toInt()
    }

    /** Minutes between off-block and block-in; null unless positive. */
    fun blockMinutes(offBlockUTC: String?, blockInUTC: String?): Int? {
        val out = parseUTC(offBlockUTC) ?: return null
        val inAt = parseUTC(blockInUTC) ?: return null
        val span = (Duration.between(out, inAt).seconds / 60).toInt()
        // Equal or reversed times give null, as does any span under one minute, since it truncates
        // to 0.
        return if (span > 0) span else null
    }

    private fun parseUTC(value: String?): Instant? {
        if (value == null) return null
        val m = UTC_RE.matchEntire(value) ?: return null
        val (y, mo, d, h, mi, s) = m.destructured
        if (y.toInt() == 0) return null
        return try {
            LocalDateTime.of(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt())
                .toInstant(ZoneOffset.UTC)
        } catch (e: DateTimeException) {
            null
        }
    }

    // ── Split one combined departure/arrival time range ──

    internal data class SplitRangeResult(
        val depLocal: String, val depUTC: String, val arrLocal: String, val arrUTC: String
    )

    @Throws(ScheduleParseError::class)
    internal fun splitRange(
        range: String, localDate: String, airport: String, timezones: Map<String, String>
    ): SplitRangeResult? {
        val zone = zoneOrNull(timezones[airport])
            ?: throw ScheduleParseError("Missing timezone for airport $airport.")
        /**
         * The en dash is normalised first. A range with more or fewer than two pieces returns
         * null.
         */
        val parts = range.replace("–", "-").split("-").map { HTMLRegex.trim(it) }.filter { it.isNotEmpty() }
        if (parts.size != 2) return null
        val depM = clockMinutes(parts[0]) ?: return null
        val arrM = clockMinutes(parts[1]) ?: return null
        var crossing = true
        /**
         * Arrival stays on the same day only when it is below 24:00 and strictly after departure.
         * For example, 22:30-01:15 gives arrM 75, which is not above 1350, so it moves to the next
         * day. Equal times also move to the next day.
         */
        if (arrM < 1440 && arrM > depM) crossing = false
        val date = normalizedDatabaseDate(localDate)
        /**
         * A departure of 24:00 (1440) formats as "24:00", which LocalDateTime.of rejects, so the
         * whole range returns null.
         */
        val depInstant = instant(date, depM, false, zone) ?: return null
        /**
         * The % 1440 maps an arrival of 24:xx to 00:xx, which is then placed on the next day.
         */
        val arrInstant = instant(date, arrM % 1440, crossing, zone) ?: return null
        return SplitRangeResult(
            depLocal = localISO(depInstant, zone),
            depUTC = utcISO(depInstant),
            arrLocal = localISO(arrInstant, zone),
            arrUTC = utcISO(arrInstant)
        )
    }

    private fun clockMinutes(t: String): Int? {
        val p = t.split(":").filter { it.isNotEmpty() }
        val h = p.getOrNull(0)?.let { asciiInt(it) }
        val mi = p.getOrNull(1)?.let { asciiInt(it) }
        // Hour 24 is accepted with any minute below 60, so 24:30 gives 1470.
        if (p.size != 2 || h == null || mi == null || h < 0 || h > 24 || mi < 0 || mi >= 60) return null
        return (h * 60 + mi).toInt()
    }

    private fun instant(date: String, minutes: Int, nextDay: Boolean, zone: ZoneId): Instant? {
        // For example, 75 minutes formats as "01:15".
        val t = String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)
        val base = parseLocal("$date $t", zone) ?: return null
        // The next day is a calendar-day step in the zone, so the local time holds across a
        // daylight-saving change.
        return if (nextDay) base.atZone(zone).plusDays(1).toInstant() else base
    }

    /**
     * The result carries no offset or Z, unlike utcISO.
     */
    private fun localISO(d: Instant, zone: ZoneId): String =
        DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss", Locale.ROOT).withZone(zone).format(d)

    private fun utcISO(d: Instant): String = UTC_OUT.format(d)
}

/** Airline code plus the flight number, normalised when the number parses as an integer. */
fun canonicalFlightNo(airline: String, number: String): String =
    airline + (ScheduleTime.asciiInt(number)?.toString() ?: number)
