/*
 * Shared Compose building blocks that give the app's screens a common look, with colors, spacing,
 * radii and text styles taken from Pal, Space, Radius, TextToken and FontScale. Screens nest them:
 * TabScreen puts a status-bar-inset, vertically scrolling column on top of ScreenBackground, and
 * callers fill it with labels, chips, outlined cards and hints. TabHint is the only stateful
 * piece: it reads a per-id boolean from LocalSettings and writes it back when its close box is
 * tapped.
 */
package com.caldazo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Full-size box filled with the screen background color. */
@Composable
fun ScreenBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first in the chain, so any size or padding it sets applies
    // before the fill and background.
    Box(modifier = modifier.fillMaxSize().background(Pal.bg)) {
        content()
    }
}

/** Rounded card fill with a 1dp outline of the same shape. */
@Composable
fun Modifier.cardOutline(
    color: Color = Pal.card,
    radius: Dp = Radius.md,
    borderColor: Color = Pal.hairline
): Modifier {
    val shape = RoundedCornerShape(radius)
    // Background and border use the same shape, so the 1dp outline follows the rounded fill, and
    // the border is drawn over the fill.
    return this.background(color, shape).border(BorderStroke(1.dp, borderColor), shape)
}

/** Section label: 11sp bold, tracking 1.2, faint, uppercase, horizontally inset. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // The text is uppercased here, so callers may pass any casing.
    Text(
        text = text.uppercase(),
        style = TextToken.sans(11f, FontWeight.Bold).style.copy(letterSpacing = 1.2.sp),
        color = Pal.faint,
        modifier = modifier.fillMaxWidth().padding(horizontal = Space.xs)
    )
}

/** Single-line uppercase tag on a rounded background. */
@Composable
fun Chip(text: String, color: Color = Pal.muted, background: Color = Pal.segbg, modifier: Modifier = Modifier) {
    // Clipping comes before the background so the fill has rounded corners, and padding comes
    // after it so the padding sits inside the colored area.
    Text(
        text = text.uppercase(),
        style = TextToken.sans(10f, FontWeight.SemiBold).style.copy(letterSpacing = 0.4.sp),
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(background)
            .padding(horizontal = 7.dp, vertical = 2.5.dp)
    )
}

/** Eagle mark: a polygon on a 32×32 grid, scaled to the canvas and filled with [color]. */
@Composable
fun EagleMark(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // These map the 32-unit grid onto the canvas independently per axis, so a non-square
        // canvas stretches the mark; on a 64×48 canvas, grid point (4, 20) lands at (8, 30).
        fun x(v: Float) = v / 32f * w
        fun y(v: Float) = v / 32f * h
        val path = Path().apply {
            // Five vertices are traced in order, and close() joins the last one, (17, 24), back to
            // the start, (4, 20).
            moveTo(x(4f), y(20f)); lineTo(x(16f), y(7f)); lineTo(x(20f), y(13f)); lineTo(x(28f), y(9f)); lineTo(x(17f), y(24f))
            close()
        }
        drawPath(path, color)
    }
}

/** Scrollable screen with a 28sp bold title at the top-left above [content]. */
@Composable
fun TabScreen(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    ScreenBackground {
        // The status-bar inset is applied before verticalScroll, so the inset stays fixed outside
        // the scrolling area, while the padding after it scrolls with the content.
        Column(
            modifier = modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.l, vertical = Space.m)
        ) {
            Text(
                text = title,
                style = TextToken.sans(28f, FontWeight.Bold).style,
                color = Pal.ink,
                modifier = Modifier.padding(bottom = Space.m)
            )
            // Content is emitted in the same Column as the title, so it stacks below the title and
            // scrolls with it.
            content()
        }
    }
}

/** One-time dismissable hint; dismissal is stored under the setting key for [id]. */
@Composable
fun TabHint(id: String, text: String, modifier: Modifier = Modifier) {
    val settings = LocalSettings.current
    val key = Settings.Key.hintDismissed(id)
    // Once the flag for this id is true, nothing is emitted at all, not even an empty row. The
    // close box below is the only place here that sets this flag, so hints with different ids are
    // dismissed separately.
    if (settings.getBoolean(key)) return
    Row(
        modifier = modifier.fillMaxWidth().cardOutline(Pal.card2, Radius.sm)
            .padding(start = Space.m, top = 9.dp, end = Space.xs, bottom = 9.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Space.s)
    ) {
        // info glyph (not an emoji).
        Icon(Icons.Filled.Info, null, modifier = Modifier.padding(top = 1.dp).size(14.dp), tint = Pal.faint)
        // weight(1f) gives the text whatever width is left beside the 14dp icon and the 32dp close
        // box, so long hints wrap instead of pushing the close box out of the row.
        Text(text, color = Pal.muted, style = FontScale.caption.style, modifier = Modifier.weight(1f))
        // close: 14px glyph, 32px hit area
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(16.dp)).clickable { settings.putBoolean(key, true) },
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.Close, "Dismiss hint", Modifier.size(14.dp), tint = Pal.faint) }
    }
}

/** Switch colors: white thumbs, blue checked track, no track border. */
@Composable
fun eagleSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = Pal.blueSolid,
    checkedBorderColor = Color.Transparent,
    uncheckedThumbColor = Color.White,
    uncheckedTrackColor = Pal.faint.copy(alpha = 0.55f),
    uncheckedBorderColor = Color.Transparent
)
