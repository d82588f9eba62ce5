package com.caldazo.app.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldazo.app.Pal

@Composable
internal fun RowScope.DeleteCopiesLabel(n: Int) {
    // Singular only for exactly one; zero reads "Delete 0 copies".
    Text("Delete $n cop${if (n == 1) "y" else "ies"}", color = Pal.red)
}
