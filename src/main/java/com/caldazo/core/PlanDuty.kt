package com.caldazo.core

/**
 * One planned duty from the roster.
 */
data class PlanDuty(
    var flightNo: String,
    var localDepDate: String,
    var depAirport: String,
    var destIATA: String? = null,
    /** Raw duty type literal; classified by [kind]. */
    var dutyType: String,
    var loggedFlightMin: Int? = null,
    var briefingUTC: String? = null,
    var debriefingUTC: String? = null,
    var depUTC: String? = null,
    var arrUTC: String? = null,
    var briefingLocal: String? = null,
    var debriefingLocal: String? = null,
    var depLocal: String? = null,
    var arrLocal: String? = null,
    var tailNo: String? = null,
    var nonFlightCode: String? = null,
    var myQualifier: String? = null,
) {
    /** Canonical category derived from the raw `dutyType`. */
    val kind: PlanDutyKind get() = dutyKind(dutyType)

    /** Plain-English category label ("Leave", "Simulator", …). */
    val kindWords: String get() = when (kind) {
        PlanDutyKind.dayoff -> "Day off"
        PlanDutyKind.leave -> "Leave"
        PlanDutyKind.standby -> "Standby"
        PlanDutyKind.ground -> "Ground duty"
        PlanDutyKind.sim -> "Simulator"
        // Flight and unknown rows show the raw dutyType literal.
        PlanDutyKind.flight, PlanDutyKind.unknown -> dutyType
    }

    /** Day-of-month the duty falls on. */
    val day: Int? get() = localDepDate.split("-").filterNot { it.isEmpty() }.lastOrNull()?.toIntOrNull()

    /**
     * The flight number with a leading "BR" prefix dropped (BR217 → 217).
     * [flightNo] itself stays unchanged.
     */
    val shortFlightNo: String
        get() = if (flightNo.startsWith("BR")) flightNo.drop(2) else flightNo

    /**
     * The duty label for display: non-flight rows show the cleaned code; flight
     * rows show the trimmed, upper-cased number, canonicalized with the "BR"
     * prefix when it consists of digits only.
     */
    val displayFlightNo: String get() {
        // Non-flight rows derive their label from flightNo, not nonFlightCode.
        if (kind != PlanDutyKind.flight) return plainNonFlightCode(flightNo)
        val bare = flightNo.trimSpacesAndTabs().uppercase()
        // Only a non-empty, all-digit number is canonicalized; anything else is kept as is.
        return if (bare.isNotEmpty() && bare.all { it.isUnicodeNumber() }) canonicalFlightNo("BR", bare) else bare
    }

    /**
     * Route text: the departure airport alone, or `"DEP → DEST"` when a
     * destination is known.
     */
    val routeText: String get() {
        val to = destIATA
        return if (to.isNullOrEmpty()) depAirport else "$depAirport → $to"
    }

    /** The identity key of this duty in the logbook. */
    val key: LogbookEntryKey get() = LogbookEntryKey(flightNo, localDepDate, depAirport)

    /**
     * Days of the month this duty covers: from an earlier local briefing day in
     * the same month (if any) up to the latest local arrival/debriefing day, or
     * to the end of the month when that end falls in a later month.
     */
    internal val spanDays: IntRange get() {
        // Without a parseable day of month, the span collapses to 0..0.
        val dayNum = day ?: return 0..0
        // A local briefing earlier in the same month opens the span on that day.
        val spanBase = briefingLocal?.take(10)?.let { b ->
            if (b < localDepDate && b.take(7) == localDepDate.take(7))
                // An unparseable briefing day falls back to the departure day.
                b.split("-").filterNot { it.isEmpty() }.lastOrNull()?.toIntOrNull()?.let { kotlin.math.min(dayNum, it) } ?: dayNum
            else dayNum
        } ?: dayNum
        // Latest local end of the duty (arrival or debriefing).
        val endStr = listOfNotNull(arrLocal, debriefingLocal).maxOrNull() ?: return spanBase..dayNum
        // Dates are compared as strings, which orders them correctly only when fields are
        // zero-padded.
        val endMonth = endStr.take(10)
        val atMidnight = endStr.endsWith("T00:00:00")
        // An end on or before the departure date adds no days.
        if (endMonth <= localDepDate) return spanBase..dayNum
        // Same month: departing day 10 and arriving day 12 at 00:00:00 gives 10..11; an end not
        // past the departure day leaves spanBase..dayNum.
        if (endMonth.take(7) == localDepDate.take(7)) {
            return (endMonth.split("-").filterNot { it.isEmpty() }.lastOrNull()?.toIntOrNull()
                ?.let { if (atMidnight) it - 1 else it }           // an end at midnight belongs to the previous day
                ?.takeIf { it > dayNum }
                ?.let { spanBase..it }) ?: (spanBase..dayNum)
        }
        // The end falls in a later month: span to the last day of this month.
        val parts = localDepDate.split("-").filterNot { it.isEmpty() }
        if (parts.size < 2) return spanBase..dayNum
        val y = parts[0].toIntOrNull() ?: return spanBase..dayNum
        val mo = parts[1].toIntOrNull() ?: return spanBase..dayNum
        // Guards YearMonth against an out-of-range month; such dates keep spanBase..dayNum.
        if (mo !in 1..12) return spanBase..dayNum
        // In a 30-day month, departing day 29 and landing the next month gives 29..30.
        return spanBase..kotlin.math.max(dayNum, YearMonth(y, mo).dayCount)
    }
}
