/*
 * Result of duties(): logbook entries, verification flags and suspect keys.
 */
package com.caldazo.core

data class EVAICSDuties(
    var entries: List<ScheduleLogbookEntry>,
    var flags: List<String>,
    var suspectKeys: Set<LogbookEntryKey> = emptySet()
)
