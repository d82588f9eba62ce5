package com.caldazo.core

/** Platform adapter that turns schedule rows into plans and supplies the event store. */
interface CalendarSyncTarget<ProviderID, EventPlan : CalendarSyncPlan> {
    fun plans(
        rows: List<ScheduleReviewRow>,
        crew: Map<LogbookEntryKey, List<CrewMemberRecord>>,
        ownerCompanyID: String,
        pilotBase: String,
    ): List<EventPlan>

    /**
     * By default this returns null, so failed actions in the report do not fail the run.
     */
    fun failure(of: CalendarSyncReport<ProviderID>): Throwable? = null

    fun makeStore(): CalendarEventStore<ProviderID, EventPlan>

    /**
     * This is thrown, wrapped, when the applier refuses an empty plan set.
     */
    val emptyScheduleError: Throwable
}
