package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evnofen.indore.core.wire.SuggestSessionRequest
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.ui.common.SectionHeader
import com.evnofen.indore.ui.shell.ShellPillButton
import com.evnofen.indore.ui.theme.indorePrimary

/**
 * The answers are held with remember, so they reset when the form leaves composition.
 */
@Composable
private fun QuizForm(
    repository: WorkoutRepository,
    onBack: () -> Unit,
    onSubmit: (SuggestSessionRequest) -> Unit,
) {
    // Each value is the exact code string its pills compare against. The defaults leave one pill
    // in each group selected, so a submit never sends an empty choice.
    var feel by remember { mutableStateOf("normal") }   // fresh | normal | heavy | wrecked
    var minutes by remember { mutableStateOf(60) }      // 30 | 45 | 60 | 90
    var flavor by remember { mutableStateOf("surprise") } // surprise | easy | hard | long_steady | threshold
    var notes by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar("Today's ride", "Back", onBack, null, false, {})
        Spacer(Modifier.height(16.dp))

        QuizSection("How's the body?") {
            PillChoice("Fresh", feel == "fresh") { feel = "fresh" }
            PillChoice("Normal", feel == "normal") { feel = "normal" }
            PillChoice("Heavy legs", feel == "heavy") { feel = "heavy" }
            PillChoice("Wrecked", feel == "wrecked") { feel = "wrecked" }
        }

        QuizSection("How long have you got?") {
            // These four values are the only ones minutes can take, so they bound both the
            // duration and the finish-within constraint.
            listOf(30, 45, 60, 90).forEach { m ->
                PillChoice("$m min", minutes == m, { minutes = m })
            }
        }

        QuizSection("Any requests?") {
            PillChoice("Surprise me", flavor == "surprise") { flavor = "surprise" }
            PillChoice("Keep it easy", flavor == "easy") { flavor = "easy" }
            PillChoice("Make it hurt", flavor == "hard") { flavor = "hard" }
            PillChoice("Long and steady", flavor == "long_steady") { flavor = "long_steady" }
            PillChoice("Threshold-ish", flavor == "threshold") { flavor = "threshold" }
        }

        SectionHeader("Anything it should know?")
        // Notes are capped at 280 characters; longer input is ignored.
        BigTextField(notes, { if (it.length <= 280) notes = it }, placeholder = "been sick, big weekend ride, knee's iffy")

        Spacer(Modifier.height(20.dp))
        // Builds the request from the current choices. For example, 60 minutes becomes 60 * 60 *
        // 1000L = 3,600,000 ms, and the Long literal makes the product a Long. The notes always
        // start with a summary of the choices, followed by the trimmed free text only when it
        // isn't blank, joined by a single space.
        ShellPillButton(
            text = "Make it",
            onClick = {
                onSubmit(
                    SuggestSessionRequest(
                        sessionType = "auto",
                        durationMs = minutes * 60 * 1000L,
                        trainingState = feel,
                        notes = listOfNotNull(
                            "Rider asked for a session today: feel=$feel, duration≤$minutes min, vibe=$flavor.",
                            notes.trim().takeIf { it.isNotEmpty() },
                        ).joinToString(" "),
                        constraints = listOf("Finish within $minutes minutes", "Matches vibe: $flavor"),
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            tint = indorePrimary,
        )
    }
}
