package com.caldazo.core

import java.time.Instant

/**
 * Rest plan for a layover; all times are UTC instants.
 */
data class RestPlan(
    /** Habitual sleep window within the rest period. Null when there
     *  is no usable overlap — see `noOverlapReason`. */
    val sleepWindow: RestWindow?,
    val noOverlapReason: String?,
    val lightSeek: RestWindow,
    val lightAvoid: RestWindow,
    val caffeineCutoffUTC: Instant,
)
