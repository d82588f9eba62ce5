package com.caldazo.core

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure formatting helpers for the flight-record hero.
 */
object FlightHeroFormat {

    /**
     * One departure/arrival column. The displayed LOCAL is derived from the UTC instant and the
     * airport's IANA zone; falls back to the stored local ISO when that cannot be derived.
     */
    fun side(code: String, utcISO: String?, localISO: String?, ianaTZ: String?): FlightHeroSide {
        // A missing or unparseable UTC time or zone falls back to the stored local value.
        val local = derivedLocalISO(utcISO, ianaTZ) ?: localISO
        return FlightHeroSide(
            code = code,
            local = hm(local, "—"),
            date = monthDay(local),
            utc = utcISO?.let { "${hm(it, "—")}Z" } ?: "—",
        )
    }

    /** The duration-ring caption: "BLOCK" official, "MANUAL" hand-entered, else "SCHEDULED". */
    fun durationCaption(official: Boolean, manual: Boolean): String = when {
        // official wins when both flags are set.
        official -> "BLOCK"
        manual -> "MANUAL"
        else -> "SCHEDULED"
    }

    /**
     * Weekday, day and month label (e.g. "Mon 11 May") for a "yyyy-MM-dd" date key.
     * Returns null for an invalid key.
     */
    fun dateLabel(ymd: String): String? {
        // take(10) drops any time part; non-numeric pieces vanish, so the size check rejects them.
        val parts = ymd.take(10).split("-").filter { it.isNotEmpty() }
            .mapNotNull { it.toIntOrNull() }
        if (parts.size != 3) return null
        val monthName = MonthNames.abbrev(parts[1]) ?: return null
        val date = try {
            LocalDate.of(parts[0], parts[1], parts[2])
        } catch (_: Throwable) {
            return null
        }
        // dayOfWeek.value runs 1 (Monday) to 7 (Sunday); % 7 maps Sunday to 0, the list's first
        // entry.
        val dow = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")[date.dayOfWeek.value % 7]
        return "$dow ${parts[2]} ${monthName.take(1)}${monthName.drop(1).lowercase()}"
    }

    /**
     * Identity lines for a duty: DUTY unless the code or meaning already equals the duty type,
     * BASE always, and SIMULATOR when present and different from the code.
     */
    fun dutyIdentity(
        code: String,
        dutyType: String,
        meaning: String?,
        base: String,
        simulator: String?,
    ): List<DutyIdentityResult> {
        val lines = mutableListOf<DutyIdentityResult>()
        // A null meaning never matches, so only code can suppress DUTY then.
        if (!dutyIdentitySame(code, dutyType) && !dutyIdentitySame(meaning, dutyType)) {
            lines.add(DutyIdentityResult("DUTY", dutyType))
        }
        lines.add(DutyIdentityResult("BASE", base))
        if (simulator != null && !dutyIdentitySame(code, simulator)) {
            lines.add(DutyIdentityResult("SIMULATOR", simulator))
        }
        return lines
    }

    /** Whitespace- and case-insensitive comparison for the dutyIdentity suppression rule. */
    private fun dutyIdentitySame(code: String?, name: String?): Boolean {
        // Only the first argument is trimmed; name is compared as given.
        val trimmed = code?.trimSpacesAndTabs()
        return trimmed != null && trimmed.equals(name, ignoreCase = true)
    }

    private fun monthDay(iso: String?): String {
        val parts = iso?.split("T")?.filter { it.isNotEmpty() }?.firstOrNull()
            ?.split("-")?.filter { it.isNotEmpty() } ?: return ""
        if (parts.size != 3 || parts[1].toIntOrNull() == null) return ""
        val month = MonthNames.abbrev(parts[1].toInt()) ?: return ""
        // Parsing drops leading zeros, so "05" shows as 5.
        val day = parts[2].toIntOrNull() ?: return ""
        return "$month $day"
    }

    private fun derivedLocalISO(utcISO: String?, ianaTZ: String?): String? {
        if (utcISO == null || ianaTZ == null) return null
        val zone = runCatching { ZoneId.of(ianaTZ) }.getOrNull() ?: return null
        val instant = parseUTCInstant(utcISO) ?: return null
        // No offset in the pattern, matching the stored local ISO shape; e.g. 22:30Z in Asia/Tokyo
        // gives 07:30 the next day.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
            .withZone(zone)
            .format(instant)
    }

}
