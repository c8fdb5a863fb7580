package com.evnofen.indore.ui.history

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evnofen.indore.core.data.RideEntity
import com.evnofen.indore.ui.common.CardDivider
import com.evnofen.indore.ui.common.CardGap
import com.evnofen.indore.ui.common.Formatting
import com.evnofen.indore.ui.common.LightScreenScaffold
import com.evnofen.indore.ui.common.TwoLineEmptyState
import com.evnofen.indore.ui.common.cardRadius
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePlum

import kotlinx.coroutines.flow.Flow

/**
 * Ride history screen.
 *
 *  - A "Past 7 days" rollup card leads the list.
 *  - Rides are grouped by week; every week except the current one gets a header
 *    with its inline rollup metrics.
 *  - A day with several rides is shown in a bordered wrapper with a per-day footer.
 *  - Tapping a ride opens its detail; a long press opens a "Delete ride" menu.
 *  - The total hours ridden close the list.
 */
@Composable
fun HistoryScreen(
    ridesFlow: Flow<List<RideEntity>>,
    onRestore: suspend () -> Unit,
    onOpenDetail: (rideId: String) -> Unit,
    onDelete: (rideId: String) -> Unit,
    modifier: Modifier = Modifier,
    nowMs: Long = System.currentTimeMillis(),
) {
    // Until the flow first emits, rides is empty, so the first frames show the empty state.
    val rides by ridesFlow.collectAsState(initial = emptyList())
    // Keyed on Unit, so restore runs once each time the screen enters composition. It does not
    // rerun when the ride list or nowMs changes.
    LaunchedEffect(Unit) {
        runCatching { onRestore() } // restore before display; failures are ignored
    }

    // With the default nowMs, a new timestamp is taken each time this function recomposes, so the
    // key changes and grouping reruns. Pass a fixed nowMs if the cached grouping should survive
    // recomposition.
    val grouped = remember(rides, nowMs) { HistoryGrouping.group(rides, nowMs) }

    LightScreenScaffold(title = "Ride history", modifier = modifier) {
        if (grouped.isEmpty) {
            TwoLineEmptyState(
                line1 = "No rides yet",
                line2 = "Complete a ride and it will show up here.",
            )
            // This leaves only the scaffold content lambda. With no rides, the rollup card, week
            // list and hours total are not drawn at all.
            return@LightScreenScaffold
        }

        Past7DaysCard(grouped.past7Days)
        Spacer(Modifier.height(16.dp))

        for (week in grouped.weeks) {
            // The current week has no header, so its days sit directly under the Past 7 days card.
            if (!week.isCurrentWeek) {
                WeekHeader(week)
                Spacer(Modifier.height(8.dp))
            }
            for (day in week.days) {
                if (day.isMultiRide) {
                    // Several rides on one day share a bordered wrapper with a single footer.
                    MultiRideDay(
                        day = day,
                        onOpenDetail = onOpenDetail,
                        onDelete = onDelete,
                    )
                } else {
                    // first() throws on an empty list, so a day group that is not multi-ride must
                    // hold at least one ride.
                    RideCard(
                        ride = day.rides.first(),
                        onOpenDetail = onOpenDetail,
                        onDelete = onDelete,
                    )
                }
                // A gap follows every day, including the last day of a week, before the 14dp week
                // spacer.
                CardGap()
            }
            Spacer(Modifier.height(14.dp))
        }

        // Total hours ridden.
        Text(
            text = Formatting.hoursRidden(grouped.totalSeconds),
            style = IndoreType.body,
            color = hintGrey,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        )
    }
}

// region Rollup card

@Composable
private fun Past7DaysCard(rollup: HistoryGrouping.Rollup) {
    // Plum card with white text: "YOUR PAST 7 DAYS" label, a thin divider, then
    // the metrics in two columns over two rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(indorePlum)
            .padding(16.dp),
    ) {
        Text(
            text = "YOUR PAST 7 DAYS",
            style = IndoreType.dataLabel,
            color = Color.White.copy(alpha = 0.70f),
        )
        Spacer(Modifier.height(10.dp))
        // This 1dp box at 15% white alpha serves as the card's divider line.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color.White.copy(alpha = 0.15f)),
        )
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            // Both metrics use weight(1f), so each takes half the row and the two rows line up in
            // columns.
            WhiteMetric(label = "RIDES", value = rollup.rideCount.toString(), modifier = Modifier.weight(1f))
            WhiteMetric(label = "TIME", value = Formatting.durationCompact(rollup.timeSeconds), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth()) {
            WhiteMetric(label = "ENERGY", value = "${rollup.energyKj} KJ", modifier = Modifier.weight(1f))
            WhiteMetric(label = "TSS", value = rollup.tss.toString(), modifier = Modifier.weight(1f))
        }
    }
}

/**
 * The caller's modifier goes on the Column, so weight(1f) from the row gives each metric an equal
 * share of the width.
 */
@Composable
private fun WhiteMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = label, style = IndoreType.dataLabel, color = Color.White.copy(alpha = 0.60f))
        Spacer(Modifier.height(3.dp))
        Text(
            text = value,
            // Data-value style at 26sp for the card scale.
            style = IndoreType.dataValue.copy(fontSize = 26.sp),
            color = Color.White,
        )
    }
}

// endregion

// region Week header

@Composable
private fun WeekHeader(group: HistoryGrouping.WeekGroup) {
    // Week label followed by the week's inline rollup metrics.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = group.headerLabel,
            style = IndoreType.dataLabel,
            color = plumSecondary,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = inlineWeekMetrics(group.header),
            style = IndoreType.dataLabel,
            color = hintGrey,
        )
    }
}

/**
 * This builds a single line for the header, in the form "<time> · <energy> KJ · TSS <tss>".
 */
private fun inlineWeekMetrics(r: HistoryGrouping.Rollup): String =
    "${Formatting.durationCompact(r.timeSeconds)} · ${r.energyKj} KJ · TSS ${r.tss}"

// endregion

// region Ride card

// combinedClickable (tap and long press) is still experimental in foundation 1.7.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RideCard(
    ride: RideEntity,
    onOpenDetail: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // This state is remembered by position in the composition, not by ride id. If the list above
    // it changes, an open menu stays with the slot, not with the ride.
    var menuOpen by remember { mutableStateOf(false) }
    // The Box makes the card the anchor that the DropdownMenu is placed against.
    Box {
        // The card is clipped before combinedClickable so the press ripple keeps the rounded
        // corners. Padding comes after the click modifier, so the padded area also takes taps.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(cardRadius)
                .background(Color.White)
                // Tap opens the detail page; long press opens the "Delete ride" menu.
                .combinedClickable(
                    onClick = { onOpenDetail(ride.id) },
                    onLongClick = { menuOpen = true },
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // Date on the left, duration on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = Formatting.rideCardDate(ride.startedAtEpochMs),
                    style = IndoreType.body,
                    color = plumPrimary,
                )
                Text(
                    text = Formatting.durationCompact(ride.durationSeconds),
                    style = IndoreType.dataLabel,
                    color = plumSecondary,
                )
            }
            Spacer(Modifier.height(10.dp))
            CardDivider()
            Spacer(Modifier.height(10.dp))

            // Row 1 — AVG PWR, NP, AVG HR.
            Row(modifier = Modifier.fillMaxWidth()) {
                InlineMetric("AVG PWR", ride.avgPower.toString(), "W", modifier = Modifier.weight(1f))
                // A null value shows as an em dash, but the unit suffix is still drawn after it.
                InlineMetric("NP", ride.normalizedPower?.toString() ?: "—", "W", modifier = Modifier.weight(1f))
                InlineMetric("AVG HR", ride.avgHr?.toString() ?: "—", "BPM", modifier = Modifier.weight(1f))
            }
            // Row 2 — TSS + IF, only when at least one of them is known.
            if (ride.tss != null || ride.intensityFactor != null) {
                Spacer(Modifier.height(10.dp))
                CardDivider()
                Spacer(Modifier.height(10.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    InlineMetric("TSS", ride.tss?.toString() ?: "—", null, modifier = Modifier.weight(1f))
                    InlineMetric("IF", ride.intensityFactor?.let { Formatting.oneDecimal(it) } ?: "—", null, modifier = Modifier.weight(1f))
                }
            }
        }

        // Context menu anchored to the card.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The menu is closed before onDelete runs, so it is already dismissed when the deleted
            // card leaves the list.
            DropdownMenuItem(
                text = { Text("Delete ride") },
                onClick = {
                    menuOpen = false
                    onDelete(ride.id)
                },
            )
        }
    }
}

@Composable
private fun InlineMetric(label: String, value: String, unit: String?, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(text = label, style = IndoreType.dataLabel, color = plumSecondary)
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // Data-value style at 22sp for the card scale.
            Text(
                text = value,
                style = IndoreType.dataValue.copy(fontSize = 22.sp),
                color = plumPrimary,
            )
            // A null unit draws no suffix. The leading space keeps the unit apart from the value.
            if (unit != null) {
                Text(
                    text = " $unit",
                    style = IndoreType.dataLabel,
                    color = plumSecondary,
                )
            }
        }
    }
}

// endregion

// region Multi-ride day wrapper

@Composable
private fun MultiRideDay(
    day: HistoryGrouping.DayGroup,
    onOpenDetail: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // Bordered wrapper around the stacked rides, plus one per-day footer.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, Color(0x1A254471), RoundedCornerShape(4.dp))
            .padding(2.dp),
    ) {
        day.rides.forEachIndexed { index, r ->
            RideCard(
                ride = r,
                onOpenDetail = onOpenDetail,
                onDelete = onDelete,
            )
            // Gaps go only between rides, never after the last one, so the footer sits close to
            // the final card. For example, three rides get two gaps.
            if (index < day.rides.lastIndex) CardGap()
        }
        // Footer belongs to the wrapper, not to any single ride.
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            Text(
                text = "TIME ${Formatting.durationCompact(day.footer.timeSeconds)} · TSS ${day.footer.tss}",
                style = IndoreType.dataLabel,
                color = plumSecondary,
            )
        }
    }
}

// endregion
