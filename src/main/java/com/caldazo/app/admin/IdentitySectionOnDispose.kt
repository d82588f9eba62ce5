package com.caldazo.app.admin

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.caldazo.app.Settings
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

class IdentitySectionOnDispose(private val settings: Settings, private val idName: MutableState<String>, private val scope: CoroutineScope, private val status: MutableState<String>, private val idBase: MutableState<String>, private val idCompany: MutableState<String>, private val confirm: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        identitySectionCommitName(settings, idName, scope, status)
        identitySectionCommitBase(settings, idBase, scope, status)
        val id = idCompany.value.trim()
        val confirmed = confirm.value
        // Apply when confirmed, or when the trimmed entry is non-empty and its uppercase form
        // differs from companyID; e.g. " ab1 " skips when companyID is "AB1".
        if ((confirmed || id.isNotEmpty()) && (confirmed || id.uppercase(Locale.ROOT) != settings.companyID)) {
            // The confirmation is consumed before applying.
            confirm.value = false
            identitySectionApplyCompany(settings, idCompany)
        }
    }
}
