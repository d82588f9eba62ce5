package com.caldazo.app.plan

import android.util.Log
import com.caldazo.core.AppDB
import com.caldazo.core.ChangeLog
import com.caldazo.core.ChangeLogLine
import com.caldazo.core.ChangeLogPresentation
import com.caldazo.core.LogbookEntryKey

/** Load a duty's change history. A failure yields an empty list and is logged rather than aborting. */
suspend fun loadDutyLogLines(appDB: AppDB, key: LogbookEntryKey): List<ChangeLogLine> =
    runCatching {
        // Fetched by the key's stableID; line building runs outside the queue read, and its
        // failure also yields empty.
        ChangeLogPresentation.lines(appDB.queue.read { ChangeLog.fetch(key.stableID, it) }, false)
    }.onFailure { Log.e("CaldaZo", "duty log load failed", it) }.getOrElse { emptyList() }
