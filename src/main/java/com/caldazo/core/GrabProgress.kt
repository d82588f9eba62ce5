package com.caldazo.core

/** A status line while a month is read; [overall] is the share of the whole grab done, or
 *  null when the step doesn't move it. */
data class GrabProgress(val message: String, val overall: Double?) {
    val fraction: Double? get() = overall
}
