package com.caldazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Composable-lambda singleton of the setup screen: the save button label.
 */
val setupScreenLambda1: @Composable (RowScope.() -> Unit) =
    { Text("Save", style = TextToken.sf(16f, FontWeight.SemiBold).style) }
