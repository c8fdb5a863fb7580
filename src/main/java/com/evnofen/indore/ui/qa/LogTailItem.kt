/*
 * Renders the tail of the console state's log as a fixed-height rounded panel on IndoreSurface,
 * one gray single-line Text per log entry in the mono() style. Each line gets its own remembered
 * horizontal scroll state, so a long line scrolls sideways on its own instead of wrapping.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.theme.IndoreSurface

class LogTailItem(
    private val state: QaConsoleState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .background(IndoreSurface, RoundedCornerShape(3.dp))
                .padding(10.dp)
        ) {
            // Only the most recent 50 log lines are shown
            state.logTail.takeLast(50).forEach { line: String ->
                Text(
                    line,
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    color = Color(0xFF9A9A9A),
                    maxLines = 1,
                    style = mono()
                )
            }
        }
    }
}
