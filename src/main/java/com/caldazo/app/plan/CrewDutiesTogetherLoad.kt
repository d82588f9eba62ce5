package com.caldazo.app.plan

import android.util.Log
import com.caldazo.core.AppDB
import com.caldazo.core.CrewMemory

/** Count past shared duties per crew id. A read failure yields an empty map and is logged. */
suspend fun loadDutiesTogether(appDB: AppDB, ids: List<String>): Map<String, Int> =
    runCatching { appDB.queue.read { CrewMemory.togetherCounts(ids, todayLocalYMD(), it) } }
        .onFailure { Log.e("CaldaZo", "dutiesTogether load failed", it) }
        .getOrElse { emptyMap() }
