/*
 * Forces a reload of the selected day's buses through the model, holding the refreshing flag true
 * while the load suspends.
 */
package com.caldazo.app.bus

import androidx.compose.runtime.MutableState
import com.caldazo.core.AppDB

internal suspend fun refreshBuses(
    model: CrewBusModel,
    db: AppDB,
    refreshing: MutableState<Boolean>,
    dayState: MutableState<String>,
) {
    refreshing.value = true
    model.load(dayState.value, db, force = true)
    refreshing.value = false
}
