/*
 * Selects eligible schedule rows, turns them into plans through the target, applies them to its
 * store and reduces the report to counts. Every failure except cancellation leaves as a
 * CalendarSyncRunError carrying the needs-review count.
 */
package com.caldazo.core

import java.util.concurrent.CancellationException

/** Schedule eligibility runs before persistence. */
object CalendarSyncRun {
    suspend fun <ProviderID, EventPlan : CalendarSyncPlan> run(
        duties: List<CalendarDutyEntry>,
        crew: Map<LogbookEntryKey, List<CrewMemberRecord>>,
        window: SyncMonthWindow,
        pilotBase: String,
        ownerCompanyID: String,
        target: CalendarSyncTarget<ProviderID, EventPlan>,
    ): CalendarSyncResult {
        // Bounding the window once keeps selection and apply on the same range.
        val boundedWindow = window.limitedToCalendarRead()
        val selection = ScheduleReviewPlanner.syncSelection(duties, boundedWindow, pilotBase)
        try {
            val plans = target.plans(selection.rows, crew, ownerCompanyID, pilotBase)
            val report = CalendarSyncApplier.apply(
                plans = plans,
                store = target.makeStore(),
                window = boundedWindow,
                keepStableIDs = selection.keep,
            )
            // A target can turn a report into an error, which the general catch below then wraps.
            target.failure(report)?.let { throw it }
            return CalendarSyncResult(
                created = report.created,
                updated = report.updated,
                removed = report.removed,
                needsReview = selection.needsReviewCount,
                unchanged = report.unchanged,
            )
        } catch (refused: CalendarSyncApplierError.RefusedEmpty) {
            // A RefusedEmpty refusal surfaces as the target's emptyScheduleError instead.
            throw CalendarSyncRunError(target.emptyScheduleError, selection.needsReviewCount)
        } catch (error: CancellationException) {
            // Cancellation is rethrown unwrapped so that coroutine cancellation still propagates,
            // and this catch must come before the general one.
            throw error
        } catch (error: Exception) {
            throw CalendarSyncRunError(error, selection.needsReviewCount)
        }
    }
}
