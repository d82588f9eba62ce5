package com.caldazo.core

/** Progress events reported while an import runs. */
sealed interface ImportRunProgress {
    data class Step(val month: String, val state: ImportStep.State) : ImportRunProgress

    /**
     * Wraps grab-level progress so one stream carries both event kinds.
     */
    data class Grab(val progress: GrabProgress) : ImportRunProgress
}
