/*
 * Draws the in-ride screen from a read-only RideScreenState, routing every tap to a callback in
 * RideScreenActions. The layers stack as a base background, an animated zone tint, the main column
 * and an optional toast. The column runs top to bottom: interval, next and elapsed cards beside
 * the control buttons, then the power block with its adjust controls, a row of heart rate, energy
 * and cadence, and the interval graph. Each private composable receives the same state and uses
 * its flags to decide what to show. The only state held in this file is the animated tint colour.
 */
package com.evnofen.indore.ui.ride

import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.ui.components.IndoreCard
import com.evnofen.indore.ui.components.IndoreDimens
import com.evnofen.indore.ui.components.IntervalGraph
import com.evnofen.indore.ui.components.MetricColumn
import com.evnofen.indore.ui.components.QuietToastCard
import com.evnofen.indore.ui.components.SquareControlButton
import com.evnofen.indore.ui.components.TimeBreakdown
import com.evnofen.indore.ui.components.ZonePalette
import com.evnofen.indore.ui.components.plumSecondary
import com.evnofen.indore.ui.theme.IndoreBackground
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePlum
import com.evnofen.indore.ui.theme.indorePrimary

/**
 * All data flows in via [RideScreenState]; all interactions fire through [RideScreenActions].
 */
@Composable
fun RideScreen(
    state: RideScreenState,
    actions: RideScreenActions,
    toastMessage: String?,
    modifier: Modifier = Modifier
) {
    // When state.sceneZone changes, this animates from the current colour to the new zone tint
    // over recompositions instead of jumping.
    val sceneTint by animateColorAsState(
        targetValue = ZonePalette.sceneTint(state.sceneZone),
        label = "scene-tint"
    )

    Box(modifier = modifier.fillMaxSize().background(IndoreBackground)) {
        // This second full-size layer draws the zone tint at 28% alpha over IndoreBackground, so
        // the base colour still shows through.
        Box(modifier = Modifier.fillMaxSize().background(sceneTint.copy(alpha = 0.28f)))

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TopRow(state, actions)

            // This weighted spacer takes all leftover height, which pins the top row to the top
            // and pushes the power block, metrics and graph to the bottom.
            Spacer(Modifier.weight(1f))

            PowerBlock(state, actions)

            Spacer(Modifier.height(12.dp))

            MiscRow(state)

            Spacer(Modifier.height(12.dp))

            IntervalGraph(state.graph, Modifier.fillMaxWidth().height(80.dp))
        }

        if (toastMessage != null) {
            // It is declared after the column, so it draws on top of it; it is centred 120dp above
            // the bottom edge and is only as wide as its text.
            QuietToastCard(
                message = toastMessage,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 120.dp)
                    .wrapContentWidth()
            )
        }
    }
}

@Composable
private fun TopRow(state: RideScreenState, actions: RideScreenActions) {
    // The left column has weight 1f, so it takes whatever width the button column leaves after the
    // 12dp gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The cards stack as interval, next and elapsed, 2dp apart; the first two appear only
            // when their flag or text is present, and the elapsed card always shows.
            if (state.showIntervalCard) IntervalCard(state, actions)
            state.nextText?.let { NextCard(it) }
            ElapsedCard(state.elapsedSeconds)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // Stop is always shown; skip is added below it only when showSkip is true.
            SquareControlButton(
                onClick = actions.onStop,
                color = ZonePalette.driftFar,
                glyph = {
                    Text("↑", color = Color.White)
                }
            )
            if (state.showSkip) {
                SquareControlButton(
                    onClick = actions.onSkip,
                    color = indorePlum,
                    glyph = {
                        Text("»", color = Color.White)
                    }
                )
            }
        }
    }
}

@Composable
private fun IntervalCard(state: RideScreenState, actions: RideScreenActions) {
    IndoreCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Uses the interval label in upper case, or the word INTERVAL when the label is null.
            Text(
                text = (state.intervalLabel ?: "INTERVAL").uppercase(),
                color = plumSecondary,
                style = IndoreType.dataLabel
            )
            Spacer(Modifier.height(4.dp))
            when {
                // Shows kilojoules only when an energy figure exists and no remaining time does;
                // for example, kJ 12 with remaining null shows "12 KJ", while kJ 12 with remaining
                // 30 falls through to the time branch.
                state.intervalKilojoules != null && state.intervalRemainingSeconds == null -> {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        Text(
                            "${state.intervalKilojoules}",
                            color = indorePlum,
                            style = IndoreType.heroData
                        )
                        Text(
                            "KJ",
                            color = plumSecondary,
                            style = IndoreType.dataLabel,
                            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                        )
                    }
                }
                else -> {
                    // Counts down only when the interval is not set to count up and a remaining
                    // time exists; for example, remaining 45 with countsUp false shows 45 seconds,
                    // and with countsUp true it shows state.elapsedSeconds.
                    val seconds = if (!state.intervalCountsUp && state.intervalRemainingSeconds != null)
                        state.intervalRemainingSeconds
                    else
                        state.elapsedSeconds
                    // Tapping the time toggles between count-up and count-down, but only when a
                    // remaining time exists; otherwise the modifier is left unchanged and the time
                    // does not respond to taps.
                    TimeBreakdown(
                        elapsedSeconds = seconds,
                        modifier = Modifier.then(
                            if (state.intervalRemainingSeconds != null)
                                Modifier.clickableToggle(actions.onToggleIntervalCountUp)
                            else Modifier
                        )
                    )
                }
            }
        }
    }
}

@Composable
private fun NextCard(nextText: String) {
    IndoreCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("NEXT", color = plumSecondary, style = IndoreType.dataLabel)
            Spacer(Modifier.height(2.dp))
            Text(nextText, color = indorePlum, style = IndoreType.body)
        }
    }
}

@Composable
private fun ElapsedCard(elapsedSeconds: Int) {
    IndoreCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("TIME ELAPSED", color = plumSecondary, style = IndoreType.dataLabel)
            Spacer(Modifier.height(4.dp))
            TimeBreakdown(elapsedSeconds = elapsedSeconds)
        }
    }
}

@Composable
private fun PowerBlock(state: RideScreenState, actions: RideScreenActions) {
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        IndoreCard {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("POWER", color = plumSecondary, style = IndoreType.dataLabel)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    // The bolt's colour comes from how far current power drifts from target; in HR
                    // mode both values are passed as null.
                    Text(
                        "⚡",
                        color = ZonePalette.driftColor(
                            current = if (state.isHrMode) null else state.smoothedPowerWatts,
                            target = if (!state.isHrMode) state.targetWatts else null
                        ),
                        style = IndoreType.dataValue
                    )
                    Spacer(Modifier.width(4.dp))
                    // Shows a dash when no smoothed power reading is available.
                    Text(
                        text = state.smoothedPowerWatts?.toString() ?: "—",
                        color = indorePlum,
                        style = IndoreType.heroData.copy(fontSize = 60.sp)
                    )
                    Text(
                        "W",
                        color = plumSecondary,
                        style = IndoreType.dataLabel,
                        modifier = Modifier.padding(start = 2.dp, bottom = 6.dp)
                    )
                }
            }
        }

        // The target card appears only in power mode and only when a target wattage is set.
        if (!state.isHrMode && state.targetWatts != null) {
            IndoreCard {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("TARGET", color = plumSecondary, style = IndoreType.dataLabel)
                    Text(
                        "${state.targetWatts} W",
                        color = indorePlum,
                        style = IndoreType.dataValue.copy(fontSize = 30.sp)
                    )
                }
            }
        }

        // This weighted spacer pushes the adjust controls to the right edge of the row.
        Spacer(Modifier.weight(1f))

        AdjustControls(state, actions)
    }
}

@Composable
private fun AdjustControls(state: RideScreenState, actions: RideScreenActions) {
    // The HR resistance check comes first, so when both flags are true only Harder and Easier
    // appear; when neither is true, nothing is drawn.
    when {
        state.showHrResistance -> {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // Passes true for harder and false for easier.
                AdjustPill("Harder") { actions.onNudgeResistance(true) }
                AdjustPill("Easier") { actions.onNudgeResistance(false) }
            }
        }
        state.showWattsAdjust -> {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                // Each tap moves the target by a fixed 5 watts, up or down.
                AdjustPill("+") { actions.onAdjustWatts(5) }
                AdjustPill("−") { actions.onAdjustWatts(-5) }
            }
        }
    }
}

@Composable
private fun AdjustPill(label: String, onClick: () -> Unit) {
    // The clip comes before the background, so the white fill follows the rounded corners; the
    // padding comes after the click handler, so the whole padded pill responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(IndoreDimens.pillCorner))
            .background(Color.White.copy(alpha = 0.9f))
            .clickableToggle(onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) {
        Text(label, color = indorePrimary, style = IndoreType.body)
    }
}

@Composable
private fun MiscRow(state: RideScreenState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Heart rate shows a dash and NO SIGNAL only in HR mode with hrNoSignal set. Outside HR
        // mode that flag is ignored and heartRate, or a dash, is shown. The zone colour applies
        // only in HR mode with a signal and a zone percentage; in every other case the text is
        // white.
        MetricColumn(
            label = "HEART RATE",
            value = if (state.isHrMode && state.hrNoSignal) "—"
                    else (state.heartRate?.toString() ?: "—"),
            unit = if (state.isHrMode && state.hrNoSignal) "NO SIGNAL" else "BPM",
            color = if (state.isHrMode && !state.hrNoSignal && state.hrZonePct != null)
                ZonePalette.hrZoneColor(state.hrZonePct)
            else Color.White
        )
        // Null energy, or energy of zero or less, shows a dash rather than 0.
        MetricColumn(
            label = "ENERGY",
            value = state.energyKilojoules?.takeIf { it > 0 }?.toString() ?: "—",
            unit = "KJ"
        )
        // Shows a dash when no cadence reading is available.
        MetricColumn(
            label = "CADENCE",
            value = state.cadenceRpm?.toString() ?: "—",
            unit = "RPM"
        )
    }
}

// ---------------------------------------------------------------------------
// Private helpers
// ---------------------------------------------------------------------------

/** Appends a default clickable that fires [onClick]. */
private fun Modifier.clickableToggle(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/**
 * Vertical gradient scrim: transparent at the top, ramping to near-black at the bottom.
 */
private fun graphScrim(): Brush = Brush.verticalGradient(
    colorStops = arrayOf(
        0.0f to Color.Transparent,
        0.40f to Color.Black.copy(alpha = 0.60f),
        1.0f to Color.Black.copy(alpha = 0.85f)
    )
)
