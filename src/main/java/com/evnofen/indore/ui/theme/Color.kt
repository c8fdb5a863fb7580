package com.evnofen.indore.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette for screen surfaces.

val IndoreBackground = Color(0xFF0A0A0A)
val IndoreSurface = Color(0xFF141414)
val indoreSurfaceElevated = Color(0xFF1E1E20)

val IndoreOnBackground = Color(0xFFF5F5F5)
val IndoreOnSurface = Color(0xFFE0E0E0)
/**
 * Text and icons on primary, secondary and error fills all use this white.
 */
val IndoreOnAccent = Color(0xFFFFFFFF)
val indoreMuted = Color(0xFF8A8A8A)

val indorePrimary = Color(0xFF2667C8)

val indorePlum = Color(0xFF254471)

val indoreDestructive = Color(0xFFB83100)
val indoreSuccess = Color(0xFF00B83D)

/**
 * Also serves as the Material outline colour in IndoreTheme.
 */
val indoreDisabled = Color(0xFF595F6A)

// Strava's own brand colour, not the Indore palette.
val stravaOrange = Color(0xFFFC4C02)
