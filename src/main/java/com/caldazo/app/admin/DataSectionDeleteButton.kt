package com.caldazo.app.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun dataSectionDeleteButton(
    showDelete: MutableState<Boolean>,
    showDelete2: MutableState<Boolean>,
    label: @Composable RowScope.() -> Unit
) {
    TextButton(
        onClick = {
            showDelete.value = false
            showDelete2.value = true
        },
        content = label
    )
}
