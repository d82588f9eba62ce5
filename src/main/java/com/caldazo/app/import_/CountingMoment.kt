/*
 * Draws the running import's progress as a rounded percentage above a bar, with a caption of at
 * most two lines, all centred in a column of the given width.
 */
package com.caldazo.app.import_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import kotlin.math.roundToInt

/** The running import's big percentage with its bar and the current activity line under it. */
@Composable
fun CountingMoment(progress: Double, caption: String, widthDp: Dp) {
    Column(Modifier.width(widthDp), verticalArrangement = Arrangement.spacedBy(Space.m), horizontalAlignment = Alignment.CenterHorizontally) {
        // progress is read as a fraction and scaled to a percent. For example, 0.456 becomes 45.6
        // and shows as "46%".
        Text("${(progress * 100).roundToInt()}%", color = Pal.ink, style = TextToken.mono(48f, FontWeight.SemiBold).style)
        // The bar takes the same fraction, converted to Float.
        PlainProgressBar(progress.toFloat(), Modifier.fillMaxWidth())
        Text(caption, Modifier.fillMaxWidth(), color = Pal.muted, style = FontScale.body.style, textAlign = TextAlign.Center, maxLines = 2)
    }
}
