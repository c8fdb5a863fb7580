/*
 * Draws a dimmed full-screen countdown that fades in while seconds is non-null and fades out when
 * it becomes null. Each change of seconds restarts a 600 ms animation that grows the number from
 * 0.7x to 1.2x scale, and an optional label is shown in uppercase beneath it.
 */
package com.evnofen.indore.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.evnofen.indore.ui.theme.IndoreType

@Composable
fun CountdownOverlay(
    seconds: Int?,
    nextLabel: String?,
    modifier: Modifier = Modifier,
) {
    // Only null hides the overlay; zero or negative values still show it.
    AnimatedVisibility(
        visible = seconds != null,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Each new second starts the rush again from 0.
        val rush = remember(seconds) { Animatable(0f) }
        // Keyed on seconds, so a new value cancels the running tween and animates the fresh
        // Animatable from 0 to 1.
        LaunchedEffect(seconds) { rush.animateTo(1f, animationSpec = tween(600)) }
        val sv = rush.value
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Scale is 0.7 + sv * 0.5: 0.7 at sv = 0, 0.95 halfway, 1.2 when done. Negatives
                // show as 0, as does null while fading out.
                Text(
                    text = (seconds ?: 0).coerceAtLeast(0).toString(),
                    color = Color.White,
                    style = IndoreType.heroData.copy(fontSize = 140.sp),
                    modifier = Modifier.scale(0.7f + sv * 0.5f)
                )
                // A null or blank label adds no second line.
                if (!nextLabel.isNullOrBlank()) {
                    Text(
                        text = nextLabel.uppercase(),
                        color = Color.White.copy(alpha = 0.85f),
                        style = IndoreType.dataLabel,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
