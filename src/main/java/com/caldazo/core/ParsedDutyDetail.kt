package com.caldazo.core

/** A simulator or meeting duty page: title, base, local briefing/debriefing, session,
 *  simulator and the crew cards. */
data class ParsedDutyDetail(
    val url: String,
    val dutyTitle: String,
    val base: String,
    val briefing: String,
    val debriefing: String,
    val session: String,
    val simulator: String,
    val crew: List<CrewCard>,
) {
    /** The crew card of [companyID], or null when the page has none. */
    fun owner(companyID: String): CrewCard? = crew.firstOrNull { it.companyID == companyID }

    /** The page's base, or [default] when it shows none. */
    fun baseKey(default: String): String = base.ifEmpty { default }
}
