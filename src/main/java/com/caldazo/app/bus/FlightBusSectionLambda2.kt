package com.caldazo.app.bus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caldazo.app.FontScale
import com.caldazo.app.Pal

/**
 * Row content for the empty case, muted so it reads as a note.
 */
private val `flightBusSectionLambda2`: @Composable RowScope.() -> Unit =  {
        Text("No bus is listed for this flight.", color = Pal.muted, style = FontScale.body.style)
    }
