package com.evnofen.indore.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import com.evnofen.indore.R

/**
 * Typography styles not backed by a Material 3 Typography role, so referenced
 * directly rather than via MaterialTheme.typography.
 */
object IndoreType {
    /** Wordmark style. */
    val display = TextStyle(
        fontFamily = atelierFamily,
        fontSize = 64.sp,
        fontWeight = FontWeight.Normal,
        platformStyle = NoFontPadding,
    )

    /** Body sans — section eyebrows and screen/card titles. */
    val heading = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 26.sp,
    )

    /** Body sans — prose, controls, labels. */
    val body = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp,
    )

    /** Body sans, semibold — small in-card headings. */
    val bodyEmphasised = body.copy(fontWeight = FontWeight.SemiBold)

    /** Data font — axis labels and small tracked labels. */
    val dataLabel = TextStyle(
        fontFamily = intervalFamily,
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = 0.6.sp,
        platformStyle = NoFontPadding,
        lineHeightStyle = TrimmedLineHeight,
    )

    /** Data font — numeric readouts and counts. */
    val dataValue = TextStyle(
        fontFamily = intervalFamily,
        fontSize = 32.sp,
        fontWeight = FontWeight.Normal,
        platformStyle = NoFontPadding,
        lineHeightStyle = TrimmedLineHeight,
    )

    /** Data font — hero readout. */
    val heroData = TextStyle(
        fontFamily = intervalFamily,
        fontSize = 48.sp,
        fontWeight = FontWeight.Bold,
        platformStyle = NoFontPadding,
        lineHeightStyle = TrimmedLineHeight,
    )
}

/** Wordmark face (res/font/atelier). */
internal val atelierFamily = FontFamily(Font(R.font.atelier))

/** Data face for numeric readouts (res/font/interval). */
internal val intervalFamily = FontFamily(Font(R.font.interval))

/** Drops the platform's extra font padding so numbers sit tight in their boxes. */
@Suppress("DEPRECATION")
internal val NoFontPadding = PlatformTextStyle(includeFontPadding = false)

/** Trims the line height to the glyphs at both ends. */
internal val TrimmedLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

/** Material roles keep their defaults; the app's own styles live in [IndoreType]. */
internal val indoreTypography = Typography()
