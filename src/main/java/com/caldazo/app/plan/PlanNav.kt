package com.caldazo.app.plan

import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.PlanLayover

/**
 * Navigation callbacks for the plan screens.
 */
class PlanNav(
    val flight: (LogbookEntryKey) -> Unit,
    val duty: (LogbookEntryKey) -> Unit,
    val log: (String) -> Unit,
    val restList: () -> Unit,
    val layover: (PlanLayover) -> Unit
)
