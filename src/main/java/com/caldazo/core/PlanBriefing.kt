package com.caldazo.core

/**
 * Pure captain / layover / aircraft helpers, derived deterministically from the crew
 * list, segment/duty fields and adjacent assignments.
 */

/**
 * The trip captain: the crew member whose `position` is `PIC` (never a name guess),
 * named by their roster name (`nameEN` → `companyID`). Flagged when they are the
 * owner. Null when no PIC or no name is resolvable.
 */
fun planCaptain(
    crew: List<CrewMemberRecord>,
    ownerCompanyID: String,
): PlanCaptain? {
    val pic = crew.firstOrNull {
        it.position.orEmpty().trimSpacesAndTabs().uppercase() == "PIC"
    } ?: return null
    // A blank nameEN falls through to companyID.
    val name = listOf(pic.nameEN, pic.companyID)
        .mapNotNull { it?.trimSpacesAndTabs() }
        .firstOrNull { it.isNotEmpty() } ?: return null
    val owner = ownerCompanyID.trimSpacesAndTabs()
    // A blank owner ID never marks ownership, even when the PIC's companyID is empty.
    return PlanCaptain(name = name, isOwner = owner.isNotEmpty() && pic.companyID == owner)
}

/**
 * The aircraft line: `"Type · Tail"` when both are present, else whichever single
 * value exists, else null — never fabricated.
 */
fun planAircraftLine(type: String?, tail: String?): String? {
    val parts = listOf(type, tail)
        .mapNotNull { it?.trimSpacesAndTabs() }
        .filter { it.isNotEmpty() }
    if (parts.isEmpty()) return null
    return parts.joinToString(" · ")
}

/** Chronology sort key: briefing time, else departure time, else local departure date. */
private fun planSortKey(d: PlanDuty): String? = d.briefingUTC ?: d.depUTC ?: d.localDepDate

/**
 * The layover summary after a flight, derived port-to-port strictly from the two
 * adjacent assignments. Null when [after] is not a flight, is last of the trip, or
 * [LayoverDerivation] yields no layover for the pair.
 */
fun planLayover(
    after: PlanDuty,
    pool: List<PlanDuty>,
    pilotBase: String,
    timezones: Map<String, String>,
): PlanLayover? {
    if (after.kind != PlanDutyKind.flight) return null

    // Flights only, deduplicated by key, in stable chronological order.
    val seen = HashSet<LogbookEntryKey>()
    // The flight is put first so it is in the list even when the pool lacks it, and so its copy
    // wins the key dedup over a pool duplicate. The index tie-break keeps input order for equal or
    // null sort keys.
    val flights = (listOf(after) + pool)
        .filter { it.kind == PlanDutyKind.flight && seen.add(it.key) }
        .withIndex()
        .sortedWith(compareBy({ planSortKey(it.value) }, { it.index }))
        .map { it.value }

    val i = flights.indexOfFirst { it.key == after.key }
    if (i < 0 || i + 1 >= flights.size) return null // last in trip → no layover from this flight

    val pair = listOf(after, flights[i + 1])
    // Only the first derived row counts, and only when it is a layover.
    val layover = LayoverDerivation.derive(pair, pilotBase, timezones).firstOrNull() as? LayoverRow.Layover ?: return null

    return PlanLayover(layover.station, layover.arrivalUTC, layover.nextBriefingUTC, layover.context)
}
