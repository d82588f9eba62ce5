/*
 * Defines a light and a dark color palette and the theme composable that picks one based on the
 * system dark-mode setting. CaldaZoTheme provides the chosen palette through LocalPal and builds a
 * Material 3 color scheme from it. It also caps the font scale in LocalDensity, then runs the
 * content inside MaterialTheme. Content can read custom colors from LocalPal and Material roles
 * from MaterialTheme, and sp text sizes pick up the capped scale.
 */
package com.caldazo.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

// 0xRRGGBB -> Compose Color (opaque unless an alpha is given).
internal fun rgb(hex: Long, alpha: Float = 1f): Color = Color(
    red = ((hex shr 16) and 0xFF) / 255f,
    green = ((hex shr 8) and 0xFF) / 255f,
    blue = (hex and 0xFF) / 255f,
    alpha = alpha,
)

/**
 * The arguments are positional, so they bind to the PalColors constructor parameters in order;
 * DarkPal lists its colors in the same order.
 */
val LightPal = PalColors(
    rgb(0xEBEBF0),
    rgb(0x1A1C1E),
    rgb(0x3A3D42),
    rgb(0x6B7177),
    rgb(0x9AA0A6),
    rgb(0xFFFFFF),
    rgb(0xF1F3F5),
    rgb(0xE2E5E8),
    rgb(0xE2E5E8),
    rgb(0x767680, 0.12f),
    rgb(0xFFFFFF),
    rgb(0x1F8A50),
    rgb(0x1F8A50, 0.12f),
    rgb(0xA86F0C),
    rgb(0xA86F0C, 0.13f),
    rgb(0xC4362F),
    rgb(0xC4362F, 0.1f),
    rgb(0x2E6FC7),
    rgb(0x15935A),
    rgb(0x2D68E0),
    rgb(0xFF6B4A),
    rgb(0xB7791F),
    rgb(0x6D5AE0),
    rgb(0x6E6E73),
)

/**
 * A few entries are Color.Transparent or white with low alpha instead of rgb values, so they blend
 * with whatever is drawn beneath them.
 */
val DarkPal = PalColors(
    rgb(0x121417),
    rgb(0xE9EBED),
    rgb(0xC9CDD2),
    rgb(0x9AA0A6),
    rgb(0x6B7177),
    rgb(0x1C1E21),
    rgb(0x16181B),
    rgb(0x2A2D31),
    Color.Transparent,
    Color.White.copy(alpha = 0.06f),
    Color.White.copy(alpha = 0.14f),
    rgb(0x5BC98C),
    rgb(0x34B270, 0.16f),
    rgb(0xE8B45C),
    rgb(0xE0A23C, 0.16f),
    rgb(0xF08A82),
    rgb(0xE86A60, 0.16f),
    rgb(0x6FA3F2),
    rgb(0x36D399),
    rgb(0x5A9BFF),
    rgb(0xFF8566),
    rgb(0xF2B53A),
    rgb(0xA78BFA),
    rgb(0x8E8E93),
)

/**
 * Static local: a new palette recomposes the whole provided subtree. LightPal applies to reads
 * outside CaldaZoTheme.
 */
val LocalPal = staticCompositionLocalOf<PalColors> { LightPal }

// Upper bound for the system font scale; larger user settings are clamped to it.
private const val MAX_FONT_SCALE = 1.15f

@Composable
fun CaldaZoTheme(content: @Composable () -> Unit) {
    // Because the system setting is read during composition, a dark-mode switch recomposes the
    // theme with the other palette. LocalPal is static, so the whole provided subtree then
    // recomposes.
    val dark = isSystemInDarkTheme()
    val pal = if (dark) DarkPal else LightPal
    // M3 color scheme derived from the active palette; unset roles keep Material defaults.
    val scheme = if (dark) darkColorScheme(
        primary = Pal.blueSolid, onPrimary = Color.White,
        background = pal.bg, onBackground = pal.ink,
        surface = pal.bg, onSurface = pal.ink,
        onSurfaceVariant = pal.muted,
        error = pal.red,
        outline = pal.hairline, outlineVariant = pal.hairline,
        surfaceContainer = pal.card,
    ) else lightColorScheme(
        primary = Pal.blueSolid, onPrimary = Color.White,
        background = pal.bg, onBackground = pal.ink,
        surface = pal.bg, onSurface = pal.ink,
        onSurfaceVariant = pal.muted,
        error = pal.red,
        outline = pal.hairline, outlineVariant = pal.hairline,
        surfaceContainer = pal.card,
    )
    // Keeps the device density and replaces only fontScale. For example, a system scale of 1.3
    // becomes 1.15, while 0.9 passes through unchanged, so sp text grows at most 15% above the
    // default size.
    val currentDensity = LocalDensity.current
    CompositionLocalProvider(
        LocalPal provides pal,
        LocalDensity provides Density(currentDensity.density, currentDensity.fontScale.coerceAtMost(MAX_FONT_SCALE))
    ) {
        // MaterialTheme is nested inside the provider, so its content sees both the patched
        // density and the chosen palette.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
