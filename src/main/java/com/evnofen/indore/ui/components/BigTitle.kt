package com.evnofen.indore.ui.components

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePlum

/**
 * Large heading whose font size is scaled so that its longest word spans the
 * available width plus [bleedFraction].
 *
 * [scrollOffsetPx] translates the title vertically through [graphicsLayer] and
 * blurs it (API 31+) or fades it (older APIs) as the offset grows.
 */
@Composable
fun BigTitle(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = indorePlum,
    scrollOffsetPx: Float = 0f,
    bleedFraction: Float = 0.16f,
) {
    val measurer = rememberTextMeasurer()
    // The font size is fitted against the longest single word rather than the
    // full string, so multi-word titles still fill the width.
    val longestWord = remember(text) { text.split(' ').maxByOrNull { it.length } ?: text }
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val maxWidthPx = with(density) { maxWidth.toPx() }
        val targetWidth = maxWidthPx * (1f + bleedFraction)

        val baseStyle = IndoreType.display
        val fittedSize = remember(longestWord, targetWidth) {
            // Unbounded constraints measure the word's natural single-line width, unaffected by
            // the box width.
            val m = measurer.measure(longestWord, baseStyle, constraints = Constraints())
            // An empty word measures zero width, so the base size is kept rather than dividing by
            // zero. With a 400px width and the default bleed, the target is 464px. A word
            // measuring 232px gives a ratio of 2, which doubles the font size.
            val ratio = if (m.size.width > 0) targetWidth / m.size.width else 1f
            baseStyle.fontSize * ratio
        }
        val style = baseStyle.copy(fontSize = fittedSize)
        val result = remember(text, style) {
            // With soft wrap off, the whole title stays on one line and may be wider than the box.
            measurer.measure(text, style, overflow = TextOverflow.Visible, softWrap = false)
        }
        val heightDp = with(density) { result.size.height.toDp() }

        // Blur grows with the scroll offset. RenderEffect requires API 31;
        // below that the title fades instead.
        val blurRadius = (scrollOffsetPx / 12f).coerceIn(0f, 40f)
        val supportsBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        Canvas(
            Modifier
                .fillMaxWidth()
                .height(heightDp)
                .graphicsLayer {
                    // Blur radius is offset/12, capped at 40 from 480px. The fade also reaches
                    // zero at 480px.
                    translationY = scrollOffsetPx
                    if (supportsBlur && blurRadius > 0f) {
                        renderEffect = BlurEffect(
                            radiusX = blurRadius,
                            radiusY = blurRadius,
                            edgeTreatment = TileMode.Decal,
                        )
                    } else if (!supportsBlur) {
                        // Pre-31 fallback: fade instead of blur.
                        alpha = (1f - scrollOffsetPx / 480f).coerceIn(0f, 1f)
                    }
                },
        ) {
            // When the text is wider than the canvas, x is negative and the text spills past both
            // edges equally.
            drawText(result, color = color, topLeft = Offset((size.width - result.size.width) / 2f, 0f))
        }
    }
}
