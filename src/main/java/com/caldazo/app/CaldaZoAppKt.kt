@file:JvmName("CaldaZoAppKt")
@file:JvmMultifileClass

package com.caldazo.app

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.caldazo.app.bus.CrewBusModel
import com.caldazo.core.AppDB

val LocalSettings = staticCompositionLocalOf<Settings> {
    error("LocalSettings not provided")
}

/**
 * Not static, unlike the other locals: changing the AppDB recomposes only the readers of this
 * local, not the whole subtree.
 */
val LocalAppDB = compositionLocalOf<AppDB> {
    error("LocalAppDB not provided")
}

val LocalImportHost = staticCompositionLocalOf<ImportHost> {
    error("LocalImportHost not provided")
}

/** Null when no CrewBusModel is provided. */
val LocalCrewBus = staticCompositionLocalOf<CrewBusModel?> { null }
