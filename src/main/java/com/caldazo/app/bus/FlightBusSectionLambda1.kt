package com.caldazo.app.bus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldazo.app.Pal

/**
 * Small spinner sized to sit in a row with text: 18 dp across, 2 dp stroke, muted colour.
 */
private val `flightBusSectionLambda1`: @Composable RowScope.() -> Unit =  {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Pal.muted,
            strokeWidth = 2.dp,
        )
    }
