/*
 * Fixed spacing and corner sizes for cards and pills, in density-independent pixels.
 */
package com.evnofen.indore.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object IndoreDimens {
    val cardCorner: Dp = 3.dp
    // Gap between cards.
    val cardSpacing: Dp = 2.dp
    val cardPadding: Dp = 12.dp
    val pillCorner: Dp = 99.dp
}
