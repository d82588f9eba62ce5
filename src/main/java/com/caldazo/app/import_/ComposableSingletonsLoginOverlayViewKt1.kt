package com.caldazo.app.import_

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldazo.app.Pal

/**
 * The 16 dp refresh icon tinted Pal.ink. `Pal.ink` is a composition-time value, so it is read inside the body.
 */
internal val refreshIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Pal.ink,
        )
    }
