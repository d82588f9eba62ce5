package com.caldazo.core

import java.time.Duration
import java.time.Instant
import kotlin.math.abs

/**
 * CircadianEngine — rest planning from the body-clock minimum (CBTmin).
 *
 * Units:
 *   - absolute times are `java.time.Instant` (UTC).
 *   - timezone offsets are MINUTES.
 *   - durations are HOURS.
 */

fun Instant.plusSecondsD(seconds: Double): Instant =
    plusNanos(Math.round(seconds * 1_000_000_000.0))

/**
 * Nanosecond precision; the result is negative when b precedes a.
 */
fun secondsBetween(a: Instant, b: Instant): Double =
    Duration.between(a, b).toNanos().toDouble() / 1_000_000_000.0

object CircadianEngine {

    const val minUsableSleepMinutes = 75.0
    const val idealSleepBeforeCBTminHours = 5.0
    const val idealSleepAfterCBTminHours = 3.0
    const val caffeineCutoffBeforeSleepHours = 8.0
    const val lightWindowHalfWidthHours = 6.0
    const val cbtMinBeforeWakeHours = 3.0          // CBTmin ≈ 3h before habitual wake
    const val advanceCapHoursPerDay = 1.0          // advance adaptation cap, hours/day
    const val delayCapHoursPerDay = 1.5            // delay adaptation cap, hours/day

    /**
     * CBTmin at the destination as an absolute UTC instant:
     *   1. take home CBTmin expressed as UTC (home_wake - 180m - home_offset)
     *   2. anchor it to the UTC midnight of the layover's arrival day
     *   3. move it back by the adapted phase shift toward the destination,
     *      capped per day (advance vs. delay cap) and by the full offset difference
     */
    fun shiftedCBTminUTC(habitual: HabitualSleep, layover: LayoverContext): Instant {
        // floorDiv keeps pre-1970 arrivals on the preceding UTC midnight instead of rounding
        // toward zero.
        val day = Instant.ofEpochSecond(Math.floorDiv(layover.arrivalUTC.epochSecond, 86_400L) * 86_400L)
        val homeCBTminSinceMidnightMinutes = (habitual.wake.minutes - cbtMinBeforeWakeHours * 60.0)
        // Local time minus offset gives UTC. With wake 07:00 (420), 420 minus 180 is 240; at
        // offset +60 that becomes 180, which is 03:00 UTC. Negative results fall on the previous
        // day.
        val cbtminUTCSinceMidnightMinutes = homeCBTminSinceMidnightMinutes - layover.homeUTCOffsetMinutes
        val cbtminUTC = day.plusSecondsD(cbtminUTCSinceMidnightMinutes * 60.0)

        val gainHoursPerDay = if (layover.timeZonesCrossed >= 0) advanceCapHoursPerDay else delayCapHoursPerDay
        val targetShiftHours = (layover.stationUTCOffsetMinutes - layover.homeUTCOffsetMinutes) / 60.0
        // With offsets +0 and +540 the target is 9h, and advancing at 1h/day for 3 days adapts 3h.
        // The adapted shift never exceeds the full difference. The cap rate is chosen by
        // timeZonesCrossed, and the sign by the offset difference.
        val adaptedShiftHours = minOf(gainHoursPerDay * layover.adaptationDays, abs(targetShiftHours)) * (if (targetShiftHours >= 0) 1.0 else -1.0)
        // A positive shift moves CBTmin earlier in UTC.
        return cbtminUTC.plusSecondsD(-adaptedShiftHours * 3600.0)
    }

    fun idealSleepWindow(cbtminUTC: Instant): RestWindow = RestWindow(
        startUTC = cbtminUTC.plusMillis(-(idealSleepBeforeCBTminHours * 3600.0 * 1000.0).toLong()),
        endUTC = cbtminUTC.plusMillis((idealSleepAfterCBTminHours * 3600.0 * 1000.0).toLong()),
    )

    /** When advancing, seek light after CBTmin and avoid it before;
     *  when delaying, the reverse. */
    fun lightWindows(cbtminUTC: Instant, advancing: Boolean): LightWindowsResult {
        val seek = RestWindow(cbtminUTC, cbtminUTC.plusSecondsD(lightWindowHalfWidthHours * 3600.0))
        val avoid = RestWindow(cbtminUTC.plusSecondsD(-lightWindowHalfWidthHours * 3600.0), cbtminUTC)
        // Both windows meet at CBTmin; only their roles swap with direction.
        return if (advancing) LightWindowsResult(seek, avoid) else LightWindowsResult(avoid, seek)
    }

    fun caffeineCutoffUTC(idealSleepStartUTC: Instant): Instant =
        idealSleepStartUTC.plusMillis(-(caffeineCutoffBeforeSleepHours * 3600.0 * 1000.0).toLong())

    fun overlap(ideal: RestWindow, legal: RestWindow): OverlapResult {
        val start = maxOf(ideal.startUTC, legal.startUTC)
        val end = minOf(ideal.endUTC, legal.endUTC)
        // Windows that only touch count as no overlap.
        if (start >= end) {
            return OverlapResult(
                window = null,
                reason = "No usable overlap between your body-clock sleep window and this layover's rest period.",
            )
        }
        // Exactly 75 minutes is still accepted.
        if (secondsBetween(start, end) < minUsableSleepMinutes * 60.0) {
            return OverlapResult(window = null, reason = "Rest window too short for a usable sleep block.")
        }
        return OverlapResult(window = RestWindow(start, end), reason = null)
    }

    /**
     * Moves CBTmin forward day by day until its ideal-sleep window ends after
     * the start of the legal rest window, then plans sleep, light and caffeine
     * around that day.
     */
    fun plan(habitual: HabitualSleep, layover: LayoverContext): RestPlan {
        var cbtmin = shiftedCBTminUTC(habitual, layover)
        var ideal = idealSleepWindow(cbtmin)
        // The loop ends because each pass adds a day, but it does not guarantee overlap with the
        // legal window.
        while (ideal.endUTC <= layover.legalRestWindowUTC.startUTC) {
            cbtmin = cbtmin.plusSeconds(86_400L)
            ideal = idealSleepWindow(cbtmin)
        }

        val lightWindows = lightWindows(cbtmin, layover.timeZonesCrossed >= 0)
        val result = overlap(ideal, layover.legalRestWindowUTC)
        return RestPlan(
            sleepWindow = result.window,
            noOverlapReason = result.reason,
            lightSeek = lightWindows.seek,
            lightAvoid = lightWindows.avoid,
            caffeineCutoffUTC = caffeineCutoffUTC(ideal.startUTC),
        )
    }
}
