package com.caldazo.app.import_

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.Pal
import com.caldazo.app.TextToken

/** Prominent call-to-action — blue fill, white label. When disabled it
 *  shows a faint fill + muted label, so it doesn't read as the same blue
 *  as enabled. */
@Composable
fun ProminentButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, content: (@Composable () -> Unit)? = null,
) = PillButton(text, onClick, modifier, enabled, Pal.blueSolid, Color.White, content)

/** Quiet neighbour — grey pill, for second buttons next to a
 *  ProminentButton. */
@Composable
fun QuietButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, content: (@Composable () -> Unit)? = null,
) = PillButton(text, onClick, modifier, enabled, Pal.segbg, Pal.ink, content)

/** Shared pill. A disabled blue pill gets a faint fill + muted label;
 *  any other disabled pill is faded to 40% alpha. */
@Composable
private fun PillButton(
    text: String, onClick: () -> Unit, modifier: Modifier,
    enabled: Boolean, bg: Color, fg: Color, content: (@Composable () -> Unit)?,
) {
    // Muting depends on the fill colour: only a disabled pill whose bg equals Pal.blueSolid gets
    // the faint fill, and every other disabled pill falls to the 40% fade.
    val muteFill = !enabled && bg == Pal.blueSolid
    // A muted blue pill keeps full alpha because its fill and label already show it is disabled.
    // Clip comes before background and clickable so the fill and ripple stay rounded. Min height
    // comes before padding, so the 44 dp includes it.
    Row(modifier = modifier
            .alpha(if (enabled || muteFill) 1f else 0.4f)
            .clip(RoundedCornerShape(50))
            .background(if (muteFill) Pal.faint.copy(alpha = 0.5f) else bg)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 44.dp)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Optional leading content sits 8 dp before the label, and the two are centred together.
        content?.invoke()
        // One line only, so a long label never makes the pill taller.
        Text(text, color = if (muteFill) Pal.muted else fg, maxLines = 1,
            style = TextToken.sans(15f, FontWeight.SemiBold).style)
    }
}
