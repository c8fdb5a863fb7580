package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.core.wire.DailySessionDto
import com.evnofen.indore.ui.common.CardRadius
import com.evnofen.indore.ui.common.PlumPrimary
import com.evnofen.indore.ui.common.PlumSecondary
import com.evnofen.indore.ui.theme.IndoreType
import kotlin.text.trim

/** Small state readers for the input form. */
private fun MutableState<String>.readInputText(): String = value

private fun MutableState<List<DailySessionDto>>
        .readSessions(): List<DailySessionDto> = value

/** Hands the trimmed input text to the submit callback. */
private fun MutableState<String>.submitTrimmed(onSubmit: (String) -> Unit) {
    // Only leading and trailing whitespace is removed, so "  ride home " becomes "ride home".
    // Blank input still reaches onSubmit, as an empty string.
    onSubmit(readInputText().trim())
}

@Composable
private fun TodaysRideRow(onClick: () -> Unit) {
    // Order matters: clip comes before background and clickable so the white fill and the touch
    // ripple follow the rounded corners. Padding comes last, so the padded area is clickable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CardRadius)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(text = "Today's ride", color = PlumPrimary, style = IndoreType.heading.copy(fontSize = 17.sp))
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Three taps. One ride, sized to the day.",
            color = PlumSecondary,
            style = IndoreType.body.copy(fontSize = 13.sp),
        )
    }
}
