package com.caldazo.app.plan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object PlanSession {
    /**
     * Process-wide scope on the main dispatcher. SupervisorJob so one failed
     * child can't cancel the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val confirm = ConfirmDutyModel()

    /**
     * The one PlanScreenModel, created on first use and kept for the process lifetime.
     */
    private var model: PlanScreenModel? = null
    /**
     * startMonth only matters on the first call. Later calls return the existing model whatever
     * they pass.
     */
    fun model(startMonth: String): PlanScreenModel =
        model ?: PlanScreenModel(startMonth, scope).also { model = it }
}
