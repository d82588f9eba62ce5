package com.caldazo.core

/** The number of matched entries and the entries left unmatched. */
data class CrewLogMergeResult(
    var matched: Int,
    var unmatched: List<OfficialCrewLogEntry>,
)
