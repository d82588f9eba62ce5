package com.caldazo.app.import_

/// Watch state of the portal view.
data class WatchView(
    val loginNeeded: Boolean = false,
    val ideLogin: Boolean = false,
    val onIDEPage: Boolean = false,
    val blankStuck: Boolean = false,
    val unrecognizedPath: String? = null,
    val ideAutoOpenEnabled: Boolean = false,
)
