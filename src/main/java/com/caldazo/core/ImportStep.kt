package com.caldazo.core

data class ImportStep(
    /** The month this step imports. */
    val id: String,
    var state: State,
) {
    enum class State { waiting, reading, done, failed }
    /** Short month label for [id]. */
    val label: String get() = ImportConfirmSummary.shortMonth(id)
}
