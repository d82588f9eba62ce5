package com.caldazo.app.admin

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.caldazo.app.Settings
import kotlinx.coroutines.CoroutineScope

/** Effect for the identity section: commits pending edits once it leaves the composition. */
class IdentitySectionDisposeEffect(
    private val settings: Settings,
    private val idName: MutableState<String>,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val idBase: MutableState<String>,
    private val idCompany: MutableState<String>,
    private val confirm: MutableState<Boolean>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Nothing is set up on entry; all work happens in the returned result's dispose, which commits
     * name, base and company when the section leaves the composition.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult {
        return IdentitySectionOnDispose(settings, idName, scope, status, idBase, idCompany, confirm)
    }
}
