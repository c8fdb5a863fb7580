/*
 * Renders the QA console as one scrolling list whose rows come from a QaConsoleState snapshot and
 * whose actions go straight out through callbacks. The only local state is the text typed into the
 * login and base-URL fields. Fixed captions are prebuilt lambdas from QaConsoleLabels, and the
 * toggle, scenario, log and field rows are built by item helpers that are called with the list's
 * item scope. The small composables below supply the shared text styles and field layout those
 * rows use.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.ui.components.PrimaryPillButton
import com.evnofen.indore.ui.components.SecondaryPillButton
import com.evnofen.indore.ui.theme.IndoreBackground
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreMuted

/**
 * The QA console: one list of sections (sim mode, ride control, scenarios, engine state, log tail,
 * legacy login, API base URL). The fixed labels and the rows come from the list pieces in this
 * package; it holds no state beyond [state].
 */
@Composable
internal fun QaConsole(
    state: QaConsoleState,
    onSimModeChange: (Boolean) -> Unit,
    onRunScenario: (String) -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDebugLogChange: (Boolean) -> Unit,
    onLogin: (String, String) -> Unit,
    onBaseUrlChange: (String) -> Unit,
) {
    // The horizontal padding comes after the background, so the dark fill spans the full width and
    // only the content is inset.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(IndoreBackground).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(content = QaConsoleLabels.header)
        // Sim mode is read once when the app graph is built, so a change applies after a restart.
        item { ToggleRow("Sim mode", state.simEnabled, onSimModeChange) }
        item(content = QaConsoleLabels.rideControlLabel)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryPillButton("Pause", onClick = onPause)
                SecondaryPillButton("Resume", onClick = onResume)
            }
        }
        // The helper's result is invoked with this item's LazyItemScope, so the row renders inside
        // the current list item. The log, login and base-URL rows follow the same two-step call.
        item { DebugLogToggleItem(state, onDebugLogChange)(this) }
        item(content = QaConsoleLabels.scenariosLabel)
        // No key is passed, so Compose identifies scenario rows by position. The contentType comes
        // from ContentTypeLookup over the same list, and each row hands its index to
        // ScenarioRowItem.
        items(
            count = state.scenarios.size,
            contentType = ContentTypeLookup(NoItemKey, state.scenarios),
        ) { index -> ScenarioRowItem(state.scenarios, onRunScenario)(this, index) }
        item(content = QaConsoleLabels.engineStateLabel)
        // Each engine-state line becomes its own white monospaced Text, in list order. An empty
        // list leaves an empty Column.
        item { Column { state.engineStateLines.forEach { Text(it, color = Color.White, style = mono()) } } }
        item(content = QaConsoleLabels.logTailLabel)
        item { LogTailItem(state)(this) }
        item(content = QaConsoleLabels.legacyLoginLabel)
        item { LegacyLoginItem(onLogin)(this) }
        item(content = QaConsoleLabels.apiBaseUrlLabel)
        item { BaseUrlItem(state, onBaseUrlChange)(this) }
    }
}

/** The console's title line. */
@Composable
internal fun Header(text: String) {
    Text(text, color = Color.White, style = IndoreType.heading, modifier = Modifier.padding(top = 24.dp))
}

/** A section's small grey label. */
@Composable
internal fun SectionLabel(text: String) {
    // The top padding adds a 16 dp gap above each section on top of the list's 8 dp item spacing.
    Text(text, color = indoreMuted, style = mono(), modifier = Modifier.padding(top = 16.dp))
}

/** Monospaced text for state and log lines. */
internal fun mono(): TextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp)

/** A label with a switch that reports the requested value. */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the label all the remaining width, which pushes the switch to the end
        // of the row.
        Text(label, color = Color.White, style = IndoreType.body, modifier = Modifier.weight(1f))
        // The switch does not flip itself: it shows checked and only reports the tapped value, so
        // it stays where it is until the caller's state changes.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Edits the base URL; "Set" hands the text on (blank clears the override). */
@Composable
internal fun BaseUrlField(url: String, onSet: (String) -> Unit) {
    // Keyed on url so a stored change replaces the edit.
    var text by remember(url) { mutableStateOf(url) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        QaField(text, { text = it }, "https://…", Modifier.weight(1f), KeyboardType.Uri)
        // Set sends the text exactly as typed, with no trimming or validation here.
        PrimaryPillButton("Set", onClick = { onSet(text) })
    }
}

/** Email and password fields with a button that hands both to [onLogin]. */
@Composable
internal fun LegacyLogin(onLogin: (String, String) -> Unit) {
    // This is plain remember, so the typed text is lost when the list item scrolls away and leaves
    // composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        QaField(email, { email = it }, "email", Modifier.fillMaxWidth(), KeyboardType.Email)
        QaField(password, { password = it }, "password", Modifier.fillMaxWidth(), KeyboardType.Password, secret = true)
        // Both values go to onLogin as typed, empty strings included.
        PrimaryPillButton("Log in", onClick = { onLogin(email, password) })
    }
}

/**
 * A single-line outlined field in white monospace with a muted placeholder. The secret flag masks
 * the shown text with dots, and the keyboard type picks the soft keyboard layout.
 */
@Composable
private fun QaField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier,
    keyboardType: KeyboardType,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = mono().copy(color = Color.White),
        placeholder = { Text(placeholder, color = indoreMuted, style = mono()) },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
