package com.caldazo.app.export

import android.content.Context
import com.caldazo.core.CalendarEventPlan
import com.caldazo.core.CalendarEventStore
import com.caldazo.core.CalendarSyncTarget
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.ScheduleReviewPlanner
import com.caldazo.core.ScheduleReviewRow

/**
 * Calendar sync target backed by the calendar provider: builds [plans] from schedule rows
 * and a [CalendarEventStore] over ContentResolver. [googleKeyed] selects the Google
 * calendar plans and the stable-ID extended properties.
 */
internal class ContractSyncTarget(
    private val context: Context,
    private val calendarID: Long,
    private val googleKeyed: Boolean,
) : CalendarSyncTarget<Long, CalendarEventPlan> {

    override val emptyScheduleError: Throwable get() = CalendarExportError.NoExportableEvents

    override fun plans(
        `for`: List<ScheduleReviewRow>,
        crew: Map<LogbookEntryKey, List<CrewMemberRecord>>,
        ownerCompanyID: String,
        pilotBase: String,
    ): List<CalendarEventPlan> = if (googleKeyed) {
        // Google plans go through asContractPlan so that both branches return CalendarEventPlan.
        ScheduleReviewPlanner.googleCalendarEvents(`for`, crew, ownerCompanyID, pilotBase = pilotBase)
            .map { it.asContractPlan() }
    } else {
        // Non-Google plans are used as the planner returns them.
        ScheduleReviewPlanner.appleCalendarPlans(`for`, crew, ownerCompanyID, pilotBase = pilotBase)
    }

    /**
     * Each call returns a new store with nothing staged, so fetchExisting must run on it before
     * add or update.
     */
    override fun makeStore(): CalendarEventStore<Long, CalendarEventPlan> =
        ContractCalendarStore(context, calendarID, googleKeyed)
}
