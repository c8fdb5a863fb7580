package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.core.wire.DailySessionDto
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.ui.common.CardRadius
import com.evnofen.indore.ui.common.HintGrey
import com.evnofen.indore.ui.common.PlumPrimary
import com.evnofen.indore.ui.common.SectionHeader
import com.evnofen.indore.ui.theme.IndoreDestructive
import com.evnofen.indore.ui.theme.IndoreType

/*
 * The input form of the session-creation screen: holds the description text
 * and the daily suggested sessions, and lays out the nav bar with cancel and
 * create, the description field, and up to three of the daily suggestions.
 */
@Composable
private fun InputForm(
    repo: WorkoutRepository,
    profile: RiderProfile,
    prefill: String?,
    error: String?,
    onCancel: () -> Unit,
    onTodaysRide: () -> Unit,
    onExamples: () -> Unit,
    onCreate: (String) -> Unit,
    onPickDaily: (DailySessionDto) -> Unit,
) {
    // remember has no key, so prefill only seeds the first composition. A later prefill value does
    // not reset text the user has typed.
    var text by remember { mutableStateOf(prefill ?: "") }
    var dailies by remember { mutableStateOf<List<DailySessionDto>>(emptyList()) }

    // Suggestions are optional: any failure just leaves the list empty.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) fetches once while this form stays in composition. The list stays
        // empty until that fetch returns.
        dailies = runCatching { repo.dailySessions().sessions }.getOrDefault(emptyList())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        // Create stays disabled while the text is empty or whitespace only. Once enabled, it
        // passes the text exactly as typed, untrimmed.
        NavBar("New session", "Cancel", onCancel, "Create", text.isNotBlank(), { onCreate(text) })
        Spacer(Modifier.height(16.dp))

        if (SessionFormatting.quizRowVisible(profile)) {
            TodaysRideRow(onTodaysRide)
            Spacer(Modifier.height(18.dp))
        }

        // This tests for null, not blank. An empty prefill string still shows the prompt, while
        // the field starts empty.
        if (prefill != null) {
            Text(
                "Could you be more specific?",
                color = HintGrey,
                style = IndoreType.body.copy(fontSize = 14.sp),
            )
            Spacer(Modifier.height(6.dp))
        }

        SectionHeader("Describe your session")
        BigTextField(
            text,
            { text = it },
            "e.g. 10 min warmup, 4\u00d75 at threshold with 3 min rest, cooldown",
        )
        Spacer(Modifier.height(6.dp))
        // When set, error replaces the hint and turns it red.
        Text(
            error ?: "Tell it how long, how hard, any structure you want.",
            color = if (error != null) IndoreDestructive else HintGrey,
            style = IndoreType.body.copy(fontSize = 13.sp),
        )
        Spacer(Modifier.height(10.dp))
        TextButton(onClick = onExamples, contentPadding = PaddingValues(0.dp)) {
            Text("Show examples", style = IndoreType.body, color = PlumPrimary)
        }

        // The whole suggestions block stays hidden while loading, after a failure, or when no
        // sessions come back.
        if (dailies.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            SectionHeader("Or ride one of ours")
            // Only the first three are shown, to match the "Three fresh ideas" caption. A shorter
            // list shows fewer.
            dailies.take(3).forEach { daily ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(CardRadius)
                        .background(Color.White)
                        .clickable { onPickDaily(daily) }
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    // With maxLines = 1, a long name scrolls sideways through the marquee instead
                    // of wrapping or being cut off.
                    Text(
                        daily.name,
                        modifier = Modifier.fillMaxWidth().basicMarquee(),
                        color = PlumPrimary,
                        maxLines = 1,
                        style = IndoreType.body,
                    )
                }
                Spacer(Modifier.height(2.dp))
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Three fresh ideas, daily. Tap one to take a look.",
                color = HintGrey,
                style = IndoreType.body.copy(fontSize = 13.sp),
            )
        }
    }
}
