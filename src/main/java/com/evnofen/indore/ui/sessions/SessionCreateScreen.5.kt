package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.ui.common.SectionHeader
import com.evnofen.indore.ui.common.SelectablePill

/**
 * FlowRow is experimental API, so opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuizSection(
    title: String,
    content: @Composable () -> Unit,
) {
    SectionHeader(title)

    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The pills wrap onto new lines with 8dp gaps both ways.
        content()
    }
}

@Composable
private fun PillChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    SelectablePill(label, selected, onClick)
}

@Composable
private fun ManualBuilder(onBack: () -> Unit, onCreate: (String, List<WorkoutIntervalDto>) -> Unit) {
    var name by remember { mutableStateOf("My session") }
    // A snapshot state list makes adds, removals and index replacements recompose this column.
    // Plain remember keeps it across recompositions but not across configuration changes.
    val intervals = remember { mutableStateListOf<EditableInterval>() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        // Preview stays disabled until at least one interval exists. The name is trimmed, and a
        // blank result falls back to the default, so "   " becomes "My session".
        NavBar(
            title = "Build a session",
            leftText = "Back",
            onLeftClick = onBack,
            rightText = "Preview",
            rightEnabled = intervals.isNotEmpty(),
            onRightClick = {
                onCreate(name.trim().ifBlank { "My session" }, intervals.map { it.toDto() })
            },
        )
        Spacer(Modifier.height(16.dp))
        SectionHeader("Name")
        BigTextField(value = name, onValueChange = { name = it }, placeholder = "Session name", singleLine = true)
        Spacer(Modifier.height(16.dp))
        SectionHeader("Intervals")
        // Each row's callbacks capture its index from this pass. Removing a row shifts the later
        // ones down, and the next recomposition rebinds them to the new positions.
        intervals.forEachIndexed { index, interval ->
            IntervalEditorRow(
                interval = interval,
                onChange = { intervals[index] = it },
                onRemove = { intervals.removeAt(index) },
            )
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(6.dp))
        TextButton(
            onClick = { intervals += EditableInterval() },
            content = { Text("+ Add interval") },
        )
    }
}
