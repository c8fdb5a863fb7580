package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.ui.common.Formatting
import com.evnofen.indore.ui.common.SectionHeader
import com.evnofen.indore.ui.common.SessionPreview
import com.evnofen.indore.ui.common.cardRadius
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.shell.ShellPillButton
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePrimary

internal data class PreviewData(
    val name: String,
    val intervals: List<WorkoutIntervalDto>,
    val totalDuration: Int?,
    val description: String?,
    val intervalDescriptions: List<String>?,
    val why: String?
)

@Composable
private fun PreviewScreen(
    data: PreviewData,
    onBack: () -> Unit,
    onRegenerate: (() -> Unit)?,
    onSave: (name: String) -> Unit,
    onRideNow: (name: String) -> Unit
) {
    /**
     * Keyed on nothing, so typed edits survive recomposition, and a later PreviewData with a
     * different name does not replace what is in the field.
     */
    val name = remember { mutableStateOf(data.name) }
    Column(Modifier.fillMaxSize()) {
        // The preview scrolls on its own; the Save/Ride now pair stays pinned below so both
        // are always reachable regardless of how tall the interval list is.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp)) {
            NavBar("Preview", "Back", onBack, null, false) {}
            Spacer(Modifier.height(16.dp))
            SectionHeader("Name")
            BigTextField(nameOf(name), { setName(name, it) }, "Session name", true)
            Spacer(Modifier.height(16.dp))
            SectionHeader("Overview")
            // The interval-shape graph, between Overview and the duration line.
            SessionPreview(data.intervals, height = 106.dp)
            Spacer(Modifier.height(6.dp))
            // An explicit totalDuration wins; otherwise the interval durations are summed, e.g.
            // 300 + 600 + 300 gives 1200 seconds, and an empty list gives 0.
            val total = data.totalDuration ?: data.intervals.sumOf { it.durationSeconds }
            val intervalCount = SessionFormatting.intervalCountLine(data.intervals)
            Text(Formatting.durationCompact(total) + "  ·  " + intervalCount, color = plumSecondary,
                style = IndoreType.dataLabel)
            data.why?.let {
                Spacer(Modifier.height(16.dp))
                SectionHeader("Why this ride")
                Text(it, color = plumPrimary, style = IndoreType.body.copy(fontSize = 14.sp))
            }
            Spacer(Modifier.height(16.dp))
            SectionHeader("Intervals")
            // Authored per-interval descriptions, when present, are listed as bullets;
            // otherwise the live-style interval table is shown.
            val authoredNotes = data.intervalDescriptions
            // An empty list is treated like null and falls back to the table, so the Intervals
            // section never shows a header with nothing under it.
            if (authoredNotes != null && authoredNotes.isNotEmpty()) {
                authoredNotes.forEach { note ->
                    Text(
                        "• " + note,
                        color = plumPrimary,
                        style = IndoreType.body.copy(fontSize = 14.sp),
                        modifier = Modifier.padding(vertical = 2.dp)
                    )
                }
            } else {
                IntervalTable(data.intervals)
            }
            // Blank text counts as absent here, so whitespace-only descriptions produce no Notes
            // section; the "why" block above checks only for null.
            data.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(16.dp))
                SectionHeader("Notes")
                Text(it, color = plumSecondary, style = IndoreType.body.copy(fontSize = 14.sp))
            }
            // When regeneration is offered, a Regenerate action sits under the preview.
            onRegenerate?.let {
                Spacer(Modifier.height(24.dp))
                Box(Modifier.fillMaxWidth().clip(cardRadius).background(Color.White)
                    .clickable(onClick = it).padding(horizontal = 14.dp, vertical = 12.dp)) {
                    Text("Regenerate", color = indorePrimary, style = IndoreType.body)
                }
                Spacer(Modifier.height(6.dp))
                Text("Not quite right? Try again with the same prompt.", color = hintGrey,
                    style = IndoreType.body.copy(fontSize = 13.sp))
            }
        }
        // This row sits outside the weighted scroll column, so it keeps its own height and the
        // column above takes the rest.
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both actions get the name state holder rather than a string captured at composition,
            // and the equal weights give the two buttons the same width.
            ShellPillButton("Save", { saveClicked(onSave, name, data) }, Modifier.weight(1f),
                background = Color(0xFFE8EAED), foreground = plumPrimary)
            ShellPillButton("Ride now", { rideNowClicked(onRideNow, name, data) },
                Modifier.weight(1f), background = indorePrimary)
        }
    }
}
