/*
 * Draws the Base Ride screen from a BaseRideUiState and a set of callbacks, and holds no state of
 * its own. The flags useHRMode and useAbsoluteTarget together choose one of four value-control
 * variants and the matching toggle label. canStart decides whether the start button is enabled,
 * and hintFor explains why it is not. Value changes, mode picks, toggles and start taps all go out
 * through the lambdas, so the screen only changes when the caller supplies a new state.
 */
package com.evnofen.indore.ui.ride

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.ui.components.BigTitle
import com.evnofen.indore.ui.components.DragControl
import com.evnofen.indore.ui.components.IndoreDimens
import com.evnofen.indore.ui.components.ModePillRow
import com.evnofen.indore.ui.components.plumSecondary
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePlum
import com.evnofen.indore.ui.theme.indorePrimary
import com.evnofen.indore.ui.theme.indoreSuccess

/**
 * Base Ride — connection chips, a drag control, the ▶ start button, a
 * POWER·HEART RATE mode pill, and an absolute-target toggle. The value control's
 * variant is one of ZONE / WATTS / HR ZONE / BPM.
 */
@Composable
fun BaseRideScreen(
    state: BaseRideUiState,
    onSetHrMode: (Boolean) -> Unit,
    onToggleAbsolute: () -> Unit,
    onValueChange: (Int) -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The header and the control column are both children of this Box, so the controls stay pinned
    // to the bottom edge no matter how tall the header text is.
    Box(modifier = modifier.fillMaxSize().background(Color.White).padding(horizontal = 28.dp)) {
        // Header
        Column(
            modifier = Modifier.padding(top = 72.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            BigTitle("Base ride")
            Spacer(Modifier.height(12.dp))
            Text(
                "If you don't have an idea about what to ride simply choose a zone and a ride will be generated for you. Stop whenever you've had enough, or create intervals as you go along.",
                color = plumSecondary,
                style = IndoreType.body,
            )
        }

        // Bottom controls
        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(bottom = 58.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DeviceChips(state)

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The variant is recomputed on every composition, and one onValueChange serves all
                // four variants. The Int it reports is therefore a power zone, watts, an HR zone
                // or bpm, depending on the current flags.
                val control = controlVariant(state)
                DragControl(
                    label = control.label,
                    value = control.value,
                    range = control.range,
                    step = control.step,
                    onValue = onValueChange,
                    modifier = Modifier.weight(1f),
                )
                // The enabled state comes from canStart alone. The button stays visible when start
                // is not allowed.
                StartButton(enabled = canStart(state), onClick = onStart)
            }

            // Without an HR source only POWER is offered, and selectedIndex falls back to 0 even
            // if useHRMode is true. controlVariant, absoluteToggleLabel and canStart read
            // useHRMode without checking hasHrSource. Selecting index 1 reports true, and index 0
            // reports false.
            ModePillRow(
                items = if (state.hasHrSource) listOf("POWER", "HEART RATE") else listOf("POWER"),
                selectedIndex = if (state.useHRMode && state.hasHrSource) 1 else 0,
                onSelect = { onSetHrMode(it == 1) },
            )

            // Absolute-target toggle + contextual hint.
            TextButton(onClick = onToggleAbsolute) {
                Text(absoluteToggleLabel(state), color = plumSecondary, style = IndoreType.body)
            }
            // A hint is shown only when HR mode is active and start is blocked.
            hintFor(state)?.let {
                Text(
                    it,
                    color = plumSecondary,
                    style = IndoreType.body,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun StartButton(enabled: Boolean, onClick: () -> Unit) {
    // When the button is disabled, the clickable modifier is left out entirely, so taps do nothing
    // and only the 40% alpha shows the state.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(if (enabled) indorePrimary else indorePrimary.copy(alpha = 0.4f))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text("▶", color = Color.White, style = IndoreType.dataValue)
    }
}

@Composable
private fun DeviceChips(state: BaseRideUiState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Chip("TRAINER", state.trainer)
        Chip("PM", state.powerMeter)
        Chip("HR", state.heartRate)
    }
}

@Composable
private fun Chip(label: String, state: ConnectionState) {
    // Colours depend only on isConnected, so every other ConnectionState looks the same grey.
    val connected = state.isConnected
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(IndoreDimens.pillCorner))
            .background(if (connected) indoreSuccess.copy(alpha = 0.12f) else Color(0xFFF0F0F0))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(if (connected) indoreSuccess else plumSecondary),
        )
        Spacer(Modifier.size(5.dp))
        Text(
            label,
            color = if (connected) indorePlum else plumSecondary,
            style = IndoreType.dataLabel,
        )
    }
}

/**
 * Each of the four flag combinations maps to a label, a value, a range and a step for DragControl.
 * For example, useHRMode true and useAbsoluteTarget false give "HR ZONE", over 1..5 with step 1.
 * Watts move in steps of 5 across 50..500.
 */
private fun controlVariant(s: BaseRideUiState): ControlVariant = when {
    !s.useHRMode && !s.useAbsoluteTarget -> ControlVariant("ZONE", s.powerZone, 1..7, 1)
    !s.useHRMode && s.useAbsoluteTarget -> ControlVariant("WATTS", s.absoluteWatts, 50..500, 5)
    s.useHRMode && !s.useAbsoluteTarget -> ControlVariant("HR ZONE", s.hrZone, 1..5, 1)
    else -> ControlVariant("BPM", s.absoluteBpm, 80..220, 1)
}

/**
 * The cases follow the same order as controlVariant, and each label names the other target kind
 * within the current mode, matching what onToggleAbsolute would switch to.
 */
private fun absoluteToggleLabel(s: BaseRideUiState): String = when {
    !s.useHRMode && !s.useAbsoluteTarget -> "Use absolute watts"
    !s.useHRMode && s.useAbsoluteTarget -> "Use zones instead"
    s.useHRMode && !s.useAbsoluteTarget -> "Use absolute bpm"
    else -> "Use HR zones instead"
}

/**
 * A null fthr counts as 0. So with HR mode on, the strap connected, fthr null and zones in use,
 * the result is false. Turning on absolute bpm makes it true whatever fthr is.
 */
fun canStart(s: BaseRideUiState): Boolean = when {
    // HR mode needs a strap, plus an FTHR unless the target is absolute bpm.
    s.useHRMode -> (s.hrStrapConnected && (s.useAbsoluteTarget || (s.fthr ?: 0) > 0))
    // Power zones / absolute watts are always startable.
    else -> true
}

/**
 * The strap is checked before FTHR, so a missing strap is reported even when FTHR is also unset.
 * Power mode and any startable HR setup return null.
 */
fun hintFor(s: BaseRideUiState): String? {
    if (s.useHRMode && !canStart(s)) {
        return if (!s.hrStrapConnected) "Connect a heart rate strap to ride by HR."
        else "Set your FTHR in settings, or use absolute bpm."
    }
    return null
}
