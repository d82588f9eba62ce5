package com.caldazo.app.admin

import androidx.compose.runtime.MutableState
import com.caldazo.app.Settings
import kotlinx.coroutines.CoroutineScope

/**
 * The callback reads idBase when it runs, not when it is built.
 */
internal fun identitySectionCommitBaseAction(settings: Settings, idBase: MutableState<String>, scope: CoroutineScope, status: MutableState<String>): () -> Unit {
    return {
        identitySectionCommitBase(settings, idBase, scope, status)
    }
}
