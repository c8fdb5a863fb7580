/*
 * A vertical-drag number picker: dragging the white card up adds whole steps and dragging down
 * subtracts them, with each result clamped to the range and reported through onValue with a haptic
 * tick. Drag distance builds up in pixels and is turned into steps once it crosses a fixed
 * distance. The shown number is only the value the caller passes in, so the caller must store each
 * reported value for the display to change. A separate helper rounds any value to the nearest
 * multiple of step within the range.
 */
package com.evnofen.indore.ui.components

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePlum
import kotlin.math.roundToInt

@Composable
fun DragControl(
    label: String,
    value: Int,
    range: IntRange,
    step: Int,
    onValue: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    val density = LocalDensity.current
    // A step of 1 or less needs 40 dp of travel per increment, while larger steps need only 8 dp,
    // so coarse controls move quicker.
    val pxPerStep = with(density) { (if (step <= 1) 40f else 8f).dp.toPx() }
    var dragging by remember { mutableStateOf(false) }
    // Holds drag pixels not yet turned into steps; it is reset on start, end and cancel so one
    // gesture's remainder never carries into the next.
    var accumulated by remember { mutableFloatStateOf(0f) }
    // Read inside the gesture, so a value fed back mid-drag doesn't restart it.
    val latestValue by rememberUpdatedState(value)

    val scale by animateFloatAsState(
        targetValue = if (dragging) 1.02f else 1f,
        label = "drag-scale",
    )

    Row(
        modifier = modifier
            .scale(scale)
            .clip(RoundedCornerShape(IndoreDimens.cardCorner))
            .background(Color.White)
            .height(64.dp)
            .padding(horizontal = 16.dp)
            .pointerInput(range, step) {
                detectVerticalDragGestures(
                    onDragStart = { dragging = true; accumulated = 0f },
                    onDragEnd = { dragging = false; accumulated = 0f },
                    onDragCancel = { dragging = false; accumulated = 0f },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        // Drag up (negative dy) → increase.
                        accumulated -= dragAmount
                        val steps = (accumulated / pxPerStep).toInt()
                        if (steps != 0) {
                            // toInt truncates toward zero. For example, with accumulated at -17 px
                            // and pxPerStep at 8 px, steps is -2, so value 20 with step 5 becomes
                            // 10 before clamping.
                            val next = (latestValue + steps * step).coerceIn(range.first, range.last)
                            // At a range bound, clamping returns the same value, so no tick or
                            // callback is fired.
                            if (next != latestValue) {
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onValue(next)
                            }
                            // Only the pixels spent on steps are removed, so 17 px at 8 px per
                            // step leaves 1 px. This happens even when clamped, so pushing past a
                            // bound builds no backlog.
                            accumulated -= steps * pxPerStep
                        }
                    },
                )
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label.uppercase(),
                color = indorePlum.copy(alpha = 0.66f),
                style = IndoreType.dataLabel,
            )
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("▴", color = indorePlum.copy(alpha = 0.4f), style = IndoreType.dataLabel.copy(fontSize = 10.sp))
                Text("▾", color = indorePlum.copy(alpha = 0.4f), style = IndoreType.dataLabel.copy(fontSize = 10.sp))
            }
        }
        Text(
            text = value.toString(),
            color = indorePlum,
            style = IndoreType.dataValue.copy(fontSize = 40.sp),
        )
    }
}

/**
 * Divides, rounds to the nearest whole count and multiplies back, so value 23 with step 5 gives
 * 4.6, then 5, then 25. Clamping can return a bound that is not a multiple of step.
 */
fun snapToStep(value: Int, range: IntRange, step: Int): Int =
    ((value.toFloat() / step).roundToInt() * step).coerceIn(range.first, range.last)
