package com.valrarix.tikboost.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Colour Scheme ─────────────────────────────────────────────────────────────
private val DarkColors = darkColorScheme(
    primary          = tikPink,
    onPrimary        = Color.White,
    secondary        = tikCyan,
    onSecondary      = Color.White,
    tertiary         = successGreen,
    onTertiary       = Color.White,
    background       = Color(0xFF0E0E12),
    onBackground     = Color.White,
    surface          = Color(0xFF17171D),
    onSurface        = Color.White,
    surfaceVariant   = Color(0xFF23232B),
    onSurfaceVariant = Color(0xFFD0D0D8),
    surfaceContainer = Color(0xFF17171D),
    outline          = Color(0xFF4A4A55)
)

/**
 * App theme. Always dark, whatever the system setting, so the brand colours sit on near-black
 * surfaces with white text. The background Surface gives every screen that light text colour,
 * also those not drawn inside a Scaffold.
 */
@Composable
fun TikBoostTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors) {
        Surface(color = MaterialTheme.colorScheme.background, content = content)
    }
}
