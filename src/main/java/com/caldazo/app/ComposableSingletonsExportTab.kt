package com.caldazo.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * Composable-lambda singletons of the Export tab: its home destination and the
 * calendar-access button label.
 */
val exportTabLambda1: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    { ExportHome() }

/**
 * Top-level values, so every use shares one lambda instance. The RowScope receiver fits a button's
 * content slot.
 */
val exportTabLambda2: @Composable (RowScope.() -> Unit) =
    { Text("Allow calendar access", style = FontScale.bodyStrong.style) }
