// Stand-in for the looping video player of the onboarding swipe hint (no video can be had here):
// shows a plain placeholder instead of decoding the raw resource, itself a placeholder
// (res/raw/swipe_hint.txt). See README "Stand-ins".
package com.evnofen.indore.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.theme.IndoreType

/** The looping video in [rawResId], stood in by a plain placeholder panel. */
@Composable
fun RawVideoLoop(rawResId: Int, modifier: Modifier = Modifier) {
    // The box takes its size from the caller's modifier, or otherwise wraps the centred text. Its
    // fill is white at 12% alpha in a 12 dp rounded shape, so it reads as a faint panel on the
    // dark screens.
    Box(
        modifier = modifier.background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The two escapes are left and right arrows on either side of the word.
        Text(text = "\u2190  swipe  \u2192", style = IndoreType.body, color = Color.White)
    }
}
