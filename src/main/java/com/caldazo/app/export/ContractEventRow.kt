package com.caldazo.app.export

/** A provider event row as [CalendarContract.Events] returns it. */
data class ContractEventRow(
    val id: Long,
    val title: String?,
    val location: String?,
    val description: String?,
    val startMs: Long,
    val endMs: Long?,
    val allDay: Boolean,
)
