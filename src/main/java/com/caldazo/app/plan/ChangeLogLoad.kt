package com.caldazo.app.plan

import android.util.Log
import com.caldazo.core.AppDB
import com.caldazo.core.ChangeLog
import com.caldazo.core.ChangeLogPresentation
import com.caldazo.core.ChangeLogRun

// === Change Log loader ===

/** Load recent change-log revisions grouped into runs. A read failure is logged and null is returned. */
suspend fun loadChangeLogRuns(appDB: AppDB): List<ChangeLogRun>? =
    runCatching {
        // Caps the read at 2000 revisions; grouping happens outside the queue read, and its
        // failure also returns null.
        ChangeLogPresentation.runs(appDB.queue.read { ChangeLog.fetchRecent(2000, it) })
    }.onFailure { Log.e("CaldaZo", "change log load failed", it) }.getOrNull()
