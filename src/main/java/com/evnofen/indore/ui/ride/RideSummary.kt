/*
 * Builds the end-of-ride report as one lazy list whose items are picked from the flags and
 * nullable fields of RideSummaryData. Each private helper renders one card, and RideSummary
 * decides which cards appear and in what order. The delete confirmation state lives only inside
 * RideSummary: DoneRow's delete link sets a flag, and only the dialog's confirm button reaches the
 * caller's onDelete. The feedback choice is hoisted to the caller, which passes it back in as
 * selectedFeedback after onFeedback fires, and FeedbackRow then swaps its chips for the chosen
 * label.
 */
package com.evnofen.indore.ui.ride

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.common.Formatting
import com.evnofen.indore.ui.common.SelectablePill
import com.evnofen.indore.ui.components.IndoreCard
import com.evnofen.indore.ui.components.MetricCard
import com.evnofen.indore.ui.components.PrimaryPillButton
import com.evnofen.indore.ui.components.plumSecondary as PlumSecondary
import com.evnofen.indore.ui.components.SecondaryPillButton
import com.evnofen.indore.ui.components.TimeBreakdown
import com.evnofen.indore.ui.components.ZonePalette
import com.evnofen.indore.ui.theme.indorePlum as IndorePlum
import com.evnofen.indore.ui.theme.IndoreType
import java.util.Locale
import kotlin.math.max

/**
 * End-of-ride report: metric cards, the AI summary, power chart, time in
 * zone, an optional single-select feedback row (RideFeedback) and a Done
 * row whose delete action asks for confirmation first.
 */
@Composable
fun RideSummary(
    data: RideSummaryData,
    selectedFeedback: String?,
    onFeedback: (String) -> Unit,
    onRetrySummary: () -> Unit,
    onDone: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the flag survives recomposition but resets if RideSummary leaves
    // composition. The dialog is declared outside the LazyColumn, so it appears no matter how far
    // the list is scrolled.
    var showDeleteDialog by remember { mutableStateOf(false) }

    if (showDeleteDialog) {
        // Confirm clears the flag before calling onDelete, so the dialog closes even if the caller
        // keeps this screen on display.
        DeleteConfirmDialog(
            onConfirm = { showDeleteDialog = false; onDelete() },
            onDismiss = { showDeleteDialog = false },
        )
    }

    // Item order here is display order, and a skipped conditional item leaves no gap or
    // placeholder, only the 2.dp spacing between the items that remain.
    LazyColumn(
        modifier = modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A single pair gives one MetricCard, which fills the whole row because every card in
        // MetricRow gets weight 1f.
        item { MetricRow("Distance" to data.distanceLabel) }

        item { TimeCard("Cadence", data.timeCadence) }

        // AI summary card.
        item { SummaryCard(data, onRetry = onRetrySummary) }

        // Both power items check isPowerFree, so a power-free ride loses the power time card and
        // the power metrics row together.
        if (!data.isPowerFree) item { TimeCard("Power", data.timePower) }

        if (!data.isPowerFree) {
            item {
                // All three values share the "W" unit, and any null among them shows a dash
                // without it.
                MetricRow(
                    "Avg power" to data.avgPower?.toString(),
                    "NP" to data.np?.toString(),
                    "Max power" to data.maxPower?.toString(),
                    unit = "W",
                )
            }
        }
        // No shared unit is passed here, so Energy carries " kJ" inside its own value string,
        // while Avg HR and Cadence are shown as bare numbers.
        item {
            MetricRow(
                "Avg HR" to data.avgHr?.toString(),
                "Cadence" to data.cadence?.toString(),
                "Energy" to data.energyKj?.let { "$it kJ" },
            )
        }
        item {
            // IF is formatted with Formatting.oneDecimal, and a null TSS or IF still keeps its
            // card and shows a dash.
            MetricRow("TSS" to data.tss?.toString(), "IF" to data.intensityFactor?.let { Formatting.oneDecimal(it) })
        }

        // A line chart needs at least two samples.
        if (data.powerChart.size >= 2) item { PowerChartCard(data.powerChart) }

        // With no zone slices, the whole time-in-zone card is left out rather than shown empty.
        if (data.zones.isNotEmpty()) item { TimeInZoneCard(data.zones) }

        // Trainer name — only if one was actually attached this ride.
        data.trainerName?.let { trainerName -> item { Text(trainerName) } }

        // Feedback row, shown only when RideFeedback allows it for this ride.
        if (RideFeedback.shouldShow(data.isSummaryMode, data.wasSuggested, data.backendRideId)) {
            // selectedFeedback is passed through unchanged, so the row's answered state depends
            // entirely on the caller updating it after onFeedback.
            item { FeedbackRow(selection = selectedFeedback, onFeedback = onFeedback) }
        }

        // Done button
        item { DoneRow(onDone = onDone, onDelete = { showDeleteDialog = true }) }
    }
}

@Composable
private fun DeleteConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, which does the same as Cancel
    // and leaves the ride untouched.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("Delete")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        },
        title = { Text("Delete ride?") },
        text = { Text("This ride will be permanently deleted and can't be recovered.") },
        containerColor = Color.White,
    )
}

/** Done closes the summary; the delete link opens the confirmation dialog. */
@Composable
private fun DoneRow(onDone: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1f, Done takes all the width left after the delete text button has been
        // measured.
        PrimaryPillButton("Done", onDone, Modifier.weight(1f))
        TextButton(onClick = onDelete) { Text("Delete ride", color = PlumSecondary) }
    }
}

@Composable
private fun TimeCard(label: String, seconds: Int) {
    IndoreCard {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, color = PlumSecondary, style = IndoreType.dataLabel)
            Spacer(Modifier.height(6.dp))
            TimeBreakdown(seconds)
        }
    }
}

@Composable
private fun MetricRow(vararg pairs: Pair<String, String?>, unit: String? = null) {
    // A null value shows "—" and drops the unit.
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for ((label, value) in pairs) {
            // For example, ("Avg power" to null) with unit "W" shows "—" with no unit, while ("NP"
            // to "210") shows "210" with "W".
            MetricCard(label, value ?: "—", if (value != null) unit else null, Modifier.weight(1f))
        }
    }
}

@Composable
private fun SummaryCard(data: RideSummaryData, onRetry: () -> Unit) {
    IndoreCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "Ride summary",
                color = IndorePlum,
                style = IndoreType.heading,
            )
            Spacer(Modifier.height(8.dp))
            // The branch order sets priority. A description that has arrived wins even while
            // summaryGenerating is still true. Otherwise generating shows a spinner, and summary
            // mode without a description offers a retry. If none of these holds, nothing appears
            // under the heading.
            when {
                data.aiDescription != null -> Text(
                    data.aiDescription,
                    color = IndorePlum,
                    style = IndoreType.body,
                )
                data.summaryGenerating -> CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = IndorePlum,
                    strokeWidth = 2.dp,
                )
                data.isSummaryMode -> {
                    Text(
                        "The AI summary didn't come through this time.",
                        color = PlumSecondary,
                        style = IndoreType.body,
                    )
                    Spacer(Modifier.height(8.dp))
                    SecondaryPillButton("Try again", onRetry)
                }
            }
        }
    }
}

@Composable
private fun PowerChartCard(samples: List<Int>) {
    IndoreCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Power", color = PlumSecondary, style = IndoreType.dataLabel)
            Spacer(Modifier.height(8.dp))
            // The peak is at least 1, so the divisions below never divide by zero. With samples
            // [100, 200, 300], peak is 300 and average is 200.
            val peak = max(samples.maxOrNull() ?: 1, 1)
            val average = samples.average().toFloat()
            Canvas(modifier = Modifier.fillMaxWidth().height(120.dp)) {
                // Average reference line.
                val avgY = size.height * (1f - average / peak)
                // strokeWidth = density is one dp in pixels, thinner than the 1.5.dp power line
                // drawn over it.
                drawLine(
                    color = PlumSecondary.copy(alpha = 0.40f),
                    start = Offset(0f, avgY),
                    end = Offset(size.width, avgY),
                    strokeWidth = density,
                )
                val path = Path()
                samples.forEachIndexed { i, w ->
                    val x = size.width * i / max(samples.size - 1, 1)
                    // A sample equal to the peak lands at y = 0 (the top), and 0 W lands at the
                    // bottom edge.
                    val y = size.height * (1f - w / peak.toFloat())
                    // The first sample starts the path, and each later one extends it with a
                    // straight segment, giving one continuous polyline.
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, IndorePlum, style = Stroke(width = 1.5.dp.toPx()))
            }
        }
    }
}

@Composable
private fun TimeInZoneCard(zones: List<ZoneSlice>) {
    IndoreCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Time in zone", color = IndorePlum, style = IndoreType.heading)
            for (z in zones) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(8.dp).clip(RoundedCornerShape(99.dp))
                                .background(ZonePalette.parseHex(z.colorHex))
                        )
                        Spacer(Modifier.size(6.dp))
                        // The zone's label and name are joined with a space, for example a short
                        // code followed by the zone's descriptive name.
                        Text("${z.label} ${z.name}", color = IndorePlum, style = IndoreType.body)
                        Spacer(Modifier.weight(1f))
                        Text(
                            "${formatMs(z.timeSeconds)} · ${z.percent}%",
                            color = PlumSecondary,
                            style = IndoreType.body,
                        )
                    }
                    Box(
                        Modifier.fillMaxWidth().height(4.dp)
                            .clip(RoundedCornerShape(99.dp))
                            .background(Color(0xFFEEEEEE))
                    ) {
                        // The bar's fill is a fraction of the track's width: percent 25 fills a
                        // quarter of it. The value is used as given, with no clamping.
                        Box(
                            Modifier.fillMaxWidth(z.percent / 100f).height(4.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(ZonePalette.parseHex(z.colorHex))
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun FeedbackRow(selection: String?, onFeedback: (String) -> Unit) {
    IndoreCard(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("How'd it fit?", color = PlumSecondary, style = IndoreType.body)
            // Once a value is chosen, RideFeedback.labelFor turns the stored value back into
            // display text, and the chips are not shown again.
            if (selection != null) {
                // Already answered: show the pick in place of the chips.
                Text(
                    "✓ ${RideFeedback.labelFor(selection)}",
                    color = IndorePlum,
                    style = IndoreType.body.copy(fontWeight = FontWeight.Medium),
                )
            } else {
                // rememberScrollState keeps the scroll offset across recompositions while the
                // chips remain on screen.
                Row(
                    // Scrolls horizontally instead of shrinking the chips to fit.
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every chip is drawn unselected because chips only show before any choice. A
                    // click reports chip.value, not the visible label.
                    RideFeedback.chips.forEach { chip ->
                        SelectablePill(
                            text = chip.label,
                            selected = false,
                            onClick = { onFeedback(chip.value) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Whole minutes are not rolled into hours: 125 gives "2:05" and 3725 gives "62:05". Locale.ROOT
 * keeps the digits and format the same on every device locale.
 */
private fun formatMs(totalSeconds: Int): String {
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "%d:%02d".format(Locale.ROOT, m, s)
}
