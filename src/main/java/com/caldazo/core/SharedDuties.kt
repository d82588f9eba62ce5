package com.caldazo.core

/** Shared duties split into upcoming and past buckets. */
data class SharedDuties(
    val upcoming: List<SharedDuty>,
    val past: List<SharedDuty>
) {
    /**
     * Total across both buckets.
     */
    val count: Int get() = upcoming.size + past.size
}
