package com.caldazo.app.plan

import com.caldazo.core.AppDB
import com.caldazo.core.CrewMemory
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.SharedDuties

/** Load the duties shared with crew relative to the `current` duty, read through the DB queue. A failure is returned to callers, no empty-success facade. */
suspend fun loadSharedDuties(appDB: AppDB, companyID: String, current: LogbookEntryKey?): Result<SharedDuties> =
    runCatching { appDB.queue.read { CrewMemory.sharedDuties(companyID, todayLocalYMD(), current, it) } }
