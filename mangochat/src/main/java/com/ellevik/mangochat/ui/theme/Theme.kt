/*
 * Builds light and dark Material 3 color schemes from the brand palette. It wraps content in
 * MaterialTheme using whichever scheme the flag selects, and keeps the stock typography.
 */
package com.ellevik.mangochat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep the library's light defaults.
 */
private val LightColors = lightColorScheme(
    primary = MangoOrange,
    onPrimary = Color.White,
    primaryContainer = MangoYellow,
    onPrimaryContainer = MangoDark,
    secondary = MangoGreen,
    onSecondary = Color.White,
    background = Color(0xFFF7F7F9),
    onBackground = MangoDark,
    surface = Color.White,
    onSurface = MangoDark
)

/**
 * Only this scheme overrides surfaceVariant and onSurfaceVariant.
 */
private val DarkColors = darkColorScheme(
    primary = MangoOrange,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3E2723),
    onPrimaryContainer = MangoYellow,
    secondary = MangoGreen,
    onSecondary = Color(0xFF00251A),
    background = Color(0xFF121212),
    onBackground = Color(0xFFE4E4E7),
    surface = Color(0xFF1C1C1E),
    onSurface = Color(0xFFE4E4E7),
    surfaceVariant = Color(0xFF2A2A2D),
    onSurfaceVariant = Color(0xFFB8B8BD)
)

/**
 * darkTheme defaults to false, so the light scheme applies unless a caller passes true; the system
 * setting is not consulted here.
 */
@Composable
fun MangoChatTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography(),  // default Material 3 typography
        content = content
    )
}
