package com.caldazo.app.import_

import kotlinx.coroutines.Job

/// Wait for the pending stop's job, clear the stop state, then start the sync again.
internal suspend fun awaitPendingSync(pending: Job, model: PortalImportModel) {
    // The restart waits until the stopped job has fully completed.
    pending.join()
    model.stopping = null
    model.syncRunning = false
    model.startSync()
}
