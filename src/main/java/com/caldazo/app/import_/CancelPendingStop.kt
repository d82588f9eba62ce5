package com.caldazo.app.import_

import com.caldazo.core.ImportRun

/// Wait until the old run has finished stopping.
internal suspend fun cancelPendingStop(old: ImportRun) {
    // Suspends the caller; nothing after this call runs until stopped() returns.
    old.stopped()
}
