package com.caldazo.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

/**
 * Pure derive rules for the After-Landing panel:
 *
 *  - [defaultCapacity] / [capacityFromStored]: the position-driven default capacity and the mapping of
 *    the legacy PF / PM markers.
 *  - [formState]: the panel state rebuilt from a stored logbook row.
 *  - [blockTotalMinutes] / [durations] / [restMinutes]: the flight-time prefills.
 *  - [formatHHMMDigits] / [anchoredUTCInstant] / [instantAfter] / [instantOnLocalDate]: typed HH:MM
 *    block times turned into UTC instants.
 *  - [divertedAirport]: the actual-destination rule.
 *  - [localHHmm] / [utcOffsetLabel]: the block readout in the airport's local time.
 */
object AfterLandingDerive {

    /** Pilot capacity; [rawValue] is the stored id. */
    enum class Capacity(val rawValue: String) {
        pic("pic"), picus("picus"), sic("sic"), relief("relief"),
        dual("dual"), spic("spic"), ins("ins"), exm("exm");

        companion object {
            /**
             * The match is exact and case-sensitive, so callers lower-case the stored value first.
             */
            fun from(raw: String): Capacity? = entries.firstOrNull { it.rawValue == raw }
        }
    }

    /** Default capacity from the user's position: PIC → pic, anything else → sic. */
    internal fun defaultCapacity(myPosition: String?): Capacity =
        if (myPosition?.trim()?.uppercase() == "PIC") Capacity.pic else Capacity.sic

    /**
     * Capacity from the stored `pilotFunction`, together with the PF flag. The legacy PF / PM markers
     * (compared in upper case) fall back to the position default, PF setting the flag; anything else
     * must be a [Capacity] id. Unknown or missing values fall back to the position default.
     */
    internal fun capacityFromStored(stored: String?, myPosition: String?): CapacityFromStoredResult =
        when (stored?.uppercase().orEmpty()) {
            "PF" -> CapacityFromStoredResult(defaultCapacity(myPosition), true)
            "PM" -> CapacityFromStoredResult(defaultCapacity(myPosition), false)
            else -> CapacityFromStoredResult(
                Capacity.from(stored.orEmpty().lowercase()) ?: defaultCapacity(myPosition),
                false,
            )
        }

    /**
     * The state every panel control renders from. Nullable minutes keep "not stored" distinct from 0.
     * [totalWasLogged] records whether a flight time was stored on the row, [toLdgWasLogged] whether
     * take-off / landing counts were.
     */
    internal data class AfterLandingFormState(
        var capacity: Capacity,
        var isPF: Boolean,
        var ifrM: Int?, var restM: Int?, var approach: String, var runway: String,
        var toDay: Int, var toNight: Int,
        var ldgDay: Int, var ldgNight: Int,
        var auto: Int, var remarks: String,
        var nightM: Int?,
        var totalWasLogged: Boolean, var toLdgWasLogged: Boolean,
    )

    /** Builds the panel state from a stored logbook row; missing counts start at zero. */
    internal fun formState(from: LogbookEntryRecord, blockTotalMin: Int): AfterLandingFormState {
        val (capacity, isPF) = capacityFromStored(from.pilotFunction, from.myPosition)
        val toDay = from.toDay ?: 0
        val toNight = from.toNight ?: 0
        // Day landings fall back to the single landings count when no day count was stored
        val ldgDay = from.ldgDay ?: from.landings ?: 0
        val ldgNight = from.ldgNight ?: 0
        return AfterLandingFormState(
            capacity = capacity,
            // Pilot Flying when stored as PF or when any take-off / landing was logged
            isPF = isPF || (toDay + toNight + ldgDay + ldgNight) > 0,
            ifrM = from.ifrMin,
            restM = from.restMin,
            approach = from.approachType ?: "Visual",
            runway = from.approachRunway ?: "",
            toDay = toDay, toNight = toNight,
            ldgDay = ldgDay, ldgNight = ldgNight,
            auto = from.autoland ?: 0,
            remarks = from.remarks ?: "",
            nightM = from.nightMin,
            totalWasLogged = from.manualFlightMin != null || from.actualFlightMin != null,
            toLdgWasLogged = from.toDay != null || from.toNight != null || from.ldgDay != null || from.ldgNight != null,
        )
    }

    /** The stored OFF / IN block times as HH:MM, empty where absent. */
    internal fun savedBlockHHmm(offBlockUTC: String?, blockInUTC: String?): SavedBlockHHmmResult =
        SavedBlockHHmmResult(hhmmFromISO(offBlockUTC) ?: "", hhmmFromISO(blockInUTC) ?: "")

    /**
     * The landing airport when it differs from the planned destination, also as a known airport;
     * null when nothing was entered or it is the planned one.
     */
    fun divertedAirport(entered: String, spine: String?): String? {
        val code = entered.trim().uppercase()
        if (code.isEmpty()) return null
        val planned = spine?.trim()?.uppercase()
        // A null planned destination never equals a non-empty code, so any entered code is a
        // diversion.
        if (code == planned) return null
        val info = AirportInfo.info(code)
        // A code that resolves to the same airport info as the planned one counts as the planned
        // destination, not a diversion.
        if (info != null && planned != null && info == AirportInfo.info(planned)) return null
        return code
    }

    /** The airport's clock at an instant, or null when the zone or the instant is unknown. */
    fun localHHmm(utcISO: String?, ianaTZ: String?): String? {
        // ZoneId.of throws on an unknown id; runCatching turns that into null.
        val zone = ianaTZ?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: return null
        val instant = utcISO?.let { parseInstant(it) } ?: return null
        return gregorianFormatter("HH:mm", zone).format(instant)
    }

    /** "+8" / "−5" / "+5:30": the signed UTC offset of the zone at that instant. */
    fun utcOffsetLabel(utcISO: String?, ianaTZ: String?): String? {
        val zone = ianaTZ?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: return null
        val instant = utcISO?.let { parseInstant(it) } ?: return null
        val off = zone.rules.getOffset(instant).totalSeconds
        // U+2212 is the typographic minus sign, not an ASCII hyphen.
        val sign = if (off < 0) "\u2212" else "+" // minus sign
        val hours = kotlin.math.abs(off) / 3600
        // 19800 s gives hours 5 and minutes 30, so "+5:30". -18000 s gives "−5".
        val minutes = (kotlin.math.abs(off) % 3600) / 60
        return if (minutes == 0) "$sign$hours" else "$sign$hours:${String.format(Locale.ROOT, "%02d", minutes)}"
    }

    /** Formats typed digits as HH:MM. */
    internal fun formatHHMMDigits(raw: String, previous: String): String {
        // A single-character backspace removes the last digit of the previous value rather than the
        // formatting; an all-zero value clears.
        if (previous.isNotEmpty() && raw == previous.dropLast(1)) {
            val digits = previous.filter { it.isUnicodeNumber() }
            // The recursive call passes an empty previous value, so it cannot re-enter this
            // branch. For example, previous "12:34" and raw "12:3" give digits "1234", which
            // re-format as "123" to "01:23", while "00:00" clears to "".
            return if (digits.any { it != '0' }) formatHHMMDigits(digits.dropLast(1), "") else ""
        }
        // Only the last four digits count; shorter input is zero-padded on the left.
        val last = raw.filter { it.isUnicodeNumber() }.takeLast(4)
        if (last.isEmpty()) return ""
        // "7" pads to "0007" and gives "00:07". "12345" keeps "2345" and gives "23:45".
        val four = "0".repeat(maxOf(0, 4 - last.length)) + last
        return "${four.take(2)}:${four.takeLast(2)}"
    }

    /**
     * Places a typed HH:MM on the UTC day before, of or after the anchor, whichever lands nearest the
     * anchor (the earliest candidate wins a tie). Without a parseable anchor the time is put on
     * [fallbackYMD]. Null for a malformed HH:MM.
     */
    internal fun anchoredUTCInstant(hhmm: String, anchorISO: String?, fallbackYMD: String): String? {
        if (hhmm.length != 5 || hhmm[2] != ':') return null
        val anchor = anchorISO?.let { parseInstant(it) }
        if (anchor == null) {
            if (fallbackYMD.length < 10) return null
            // Only the first ten characters of the fallback are used as the date.
            return "${fallbackYMD.take(10)}T$hhmm:00Z"
        }
        var best: String? = null
        var bestAbs = 0.0
        for (d in -1..1) {
            val cal = anchor.plusSeconds(d * 86_400L)
            val iso = "${ymdUTC(cal)}T$hhmm:00Z"
            // A candidate that parseInstant rejects is skipped rather than ending the search.
            val inst = parseInstant(iso) ?: continue
            val abs = kotlin.math.abs(secondsBetween(anchor, inst)).toDouble()
            // A strict comparison keeps the earlier day on a tie, since d runs from -1 upwards.
            // For example, with an anchor at 23:30 UTC, a typed "00:15" lands on the next day, 45
            // min away rather than 23 h 15 min.
            if (best == null || abs < bestAbs) { bestAbs = abs; best = iso }
        }
        return best
    }

    /** The first HH:MM at or after the reference instant, on its UTC day or the next. */
    internal fun instantAfter(hhmm: String, referenceISO: String): String? {
        val ref = parseInstant(referenceISO) ?: return null
        for (d in 0..1) {
            val iso = "${ymdUTC(ref.plusSeconds(d * 86_400L))}T$hhmm:00Z"
            val inst = parseInstant(iso) ?: continue
            // An instant equal to the reference counts. With a reference at 22:00, "01:10" on the
            // same day is earlier, so the next day's 01:10 is returned.
            if (inst >= ref) return iso
        }
        return null
    }

    /** HH:MM UTC on the day whose date in [ianaTZ] is [localYMD]; null if none of the nearby days fits. */
    internal fun instantOnLocalDate(hhmm: String, localYMD: String, ianaTZ: String): String? {
        val zone = runCatching { ZoneId.of(ianaTZ) }.getOrNull() ?: return null
        if (localYMD.length < 10) return null
        // The local date is first read as a UTC midnight, only to pick the three neighbouring UTC
        // days to try.
        val start = parseInstant("${localYMD.take(10)}T00:00:00Z") ?: return null
        val fmt = gregorianFormatter("yyyy-MM-dd", zone)
        for (d in -1..1) {
            val iso = "${ymdUTC(start.plusSeconds(d * 86_400L))}T$hhmm:00Z"
            val inst = parseInstant(iso) ?: continue
            // The candidate must fall on the requested date in the zone's calendar. The earliest
            // matching day wins.
            if (fmt.format(inst) == localYMD.take(10)) return iso
        }
        return null
    }

    private fun parseInstant(iso: String): Instant? = parseUTCInstant(iso)

    /** Calendar date of an instant in UTC. */
    private fun ymdUTC(date: Instant): String = gregorianFormatter("yyyy-MM-dd", ZoneOffset.UTC).format(date)

    /** The HH:MM right after the 'T' of an ISO timestamp, or null. */
    internal fun hhmmFromISO(iso: String?): String? {
        if (iso == null) return null
        val t = iso.indexOf('T')
        if (t < 0) return null
        val time = iso.substring(t + 1)
        // A time part shorter than five characters yields null rather than a partial time.
        return if (time.length >= 5) time.take(5) else null
    }

    /** Actual flight minutes win, then the block times, then the stored manual value. */
    internal fun blockTotalMinutes(
        actualFlightMin: Int?, offBlockUTC: String?, blockInUTC: String?, manualFlightMin: Int?,
    ): Int? {
        // Actual flight minutes take precedence even when both block times are present.
        if (actualFlightMin != null) return actualFlightMin
        ScheduleTime.blockMinutes(offBlockUTC, blockInUTC)?.let { return it }
        if (manualFlightMin != null) return manualFlightMin
        return null
    }

    /** Splits a total (clamped at zero) into the duration categories for the capacity and crew type. */
    fun durations(totalMin: Int, capacity: Capacity, isMultiPilot: Boolean): DurationsResult {
        // A negative total, such as block times that cross in the wrong order, becomes zero in
        // every category.
        val total = maxOf(0, totalMin)
        return DurationsResult(
            if (isMultiPilot) total else 0,
            total, total, total, 0,
            if (capacity == Capacity.pic) total else 0,
            if (capacity == Capacity.sic || capacity == Capacity.relief) total else 0,
            if (capacity == Capacity.picus) total else 0,
        )
    }

    /**
     * Rest prefill for augmented crews: of the time beyond 2 h, a third for three pilots and half for
     * four; zero otherwise.
     */
    internal fun restMinutes(totalMin: Int, crewCount: Int): Int = when (crewCount) {
        // Integer division truncates. 600 min with three pilots gives (600 − 120) / 3 = 160, and
        // with four it gives 240. Totals of 120 min or less give 0.
        3 -> maxOf(0, totalMin - 120) / 3
        4 -> maxOf(0, totalMin - 120) / 2
        else -> 0
    }
}
