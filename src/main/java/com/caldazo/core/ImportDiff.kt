/*
 * Holds one comparison of read duties against saved ones; save deletes each stable ID in
 * vanishedPlanned.
 */
package com.caldazo.core

data class ImportDiff(
    var new: List<ScheduleLogbookEntry> = emptyList(),
    var matched: List<ScheduleLogbookEntry> = emptyList(),
    var changed: List<ScheduleLogbookEntry> = emptyList(),
    var vanishedPlanned: List<String> = emptyList(),
    var changes: List<DutyChange> = emptyList(),
)
