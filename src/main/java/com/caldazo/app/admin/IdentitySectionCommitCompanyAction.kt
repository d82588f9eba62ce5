package com.caldazo.app.admin

import androidx.compose.runtime.MutableState
import com.caldazo.app.Settings

/**
 * Unlike the name and base commits, this one takes no coroutine scope.
 */
internal fun identitySectionCommitCompanyAction(settings: Settings, idCompany: MutableState<String>, status: MutableState<String>, confirm: MutableState<Boolean>): () -> Unit {
    return {
        identitySectionCommitCompany(settings, idCompany, status, confirm)
    }
}
