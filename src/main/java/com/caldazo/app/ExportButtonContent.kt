package com.caldazo.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldazo.app.export.ExportHubModel

@Composable
private fun androidx.compose.foundation.layout.RowScope.ExportButtonContent(model: ExportHubModel) {
    // While syncing, the 20dp spinner replaces both the 18dp icon and the label, so the button
    // shows no text.
    if (model.isSyncing) {
        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        // Leading spaces set the gap between icon and label.
        Text("  Export", style = FontScale.title.style)
    }
}
