package com.caldazo.app.admin

import androidx.compose.runtime.MutableState
import com.caldazo.app.Settings
import kotlinx.coroutines.CoroutineScope

/**
 * The callback reads idName when it runs, not when it is built.
 */
internal fun identitySectionCommitNameAction(settings: Settings, idName: MutableState<String>, scope: CoroutineScope, status: MutableState<String>): () -> Unit {
    return {
        identitySectionCommitName(settings, idName, scope, status)
    }
}
