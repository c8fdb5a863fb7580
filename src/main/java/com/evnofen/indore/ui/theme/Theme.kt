/*
 * Wraps composable content in MaterialTheme with one fixed dark colour scheme and default Material
 * typography; there is no light scheme or system-setting switch.
 */
package com.evnofen.indore.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep the darkColorScheme defaults.
 */
private val IndoreDarkColorScheme = darkColorScheme(
    primary = indorePrimary,
    onPrimary = IndoreOnAccent,
    secondary = indorePlum,
    onSecondary = IndoreOnAccent,
    background = IndoreBackground,
    onBackground = IndoreOnBackground,
    surface = IndoreSurface,
    onSurface = IndoreOnSurface,
    surfaceVariant = indoreSurfaceElevated,
    error = indoreDestructive,
    onError = IndoreOnAccent,
    outline = indoreDisabled,
)

@Composable
fun IndoreTheme(content: @Composable () -> Unit) {
    // App-specific styles come from IndoreType directly, not from this typography.
    MaterialTheme(
        colorScheme = IndoreDarkColorScheme,
        typography = indoreTypography,
        content = content,
    )
}
