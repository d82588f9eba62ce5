package com.caldazo.app.plan

import com.caldazo.core.AppDB
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.LogbookEntryRepository

/** Load a duty's detail record for the duty-record screen. A failure is returned as `Result` to callers. */
suspend fun loadDutyRecord(appDB: AppDB, key: LogbookEntryKey): Result<LogbookEntryRepository.FetchDetailResult?> =
    runCatching { appDB.queue.read { LogbookEntryRepository.fetchDetail(key, it) } }
