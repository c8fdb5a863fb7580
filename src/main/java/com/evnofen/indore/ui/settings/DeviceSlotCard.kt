/*
 * Renders an expandable card for one device slot. Collapsed, it shows the slot's connection
 * status; expanded, it lists that slot's saved and nearby devices. Connection, saved and
 * discovered lists come from the coordinator's flows, collected as Compose state, so any emission
 * recomposes the card. The parent owns the expanded flag and changes it through onToggle and
 * onCollapse. Expanding starts a scan that stops when the card collapses or leaves composition,
 * and a change to Connected closes the card.
 */
package com.evnofen.indore.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp

import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.ui.common.CardDivider
import com.evnofen.indore.ui.common.cardRadius
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreDestructive
import com.evnofen.indore.ui.theme.indoreSuccess

// combinedClickable (tap and long press) is still experimental in foundation 1.7.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DeviceSlotCard(
    slot: DeviceType,
    coordinator: DeviceCoordinator,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCollapse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val connection by coordinator.connectionState(slot).collectAsState()
    val saved by coordinator.savedDevices.collectAsState()
    val discovered by coordinator.discoveredDevices.collectAsState()

    // Scan while this slot is expanded; stop on collapse or leaving composition.
    LaunchedEffect(expanded) {
        // LaunchedEffect re-runs only when expanded changes, so a scan starts once per expansion
        // and not on every recomposition.
        if (expanded) coordinator.startScanning()
    }
    DisposableEffect(expanded) {
        // onDispose sees the expanded value of the effect being disposed. Going from true to
        // false, or leaving composition while expanded, calls stopScanning; going from false to
        // true disposes a false-keyed effect, which does nothing.
        onDispose { if (expanded) coordinator.stopScanning() }
    }

    // Collapse once connected.
    LaunchedEffect(connection) {
        // Keyed on connection, so this fires only when the state changes. If the card is expanded
        // while already connected, it stays open, which is when the Disconnect entry below can be
        // seen.
        if (expanded && connection is ConnectionState.Connected) onCollapse()
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The whole header row is the toggle target; the chevron only reflects the expanded flag.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onToggle() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(slotLabel(slot), style = IndoreType.dataLabel, color = plumSecondary)
                Spacer(Modifier.height(3.dp))
                // The status line reads the expanded flag as well, so an idle slot reads
                // differently open and closed (see collapsedStatus).
                Text(collapsedStatus(connection, expanded), style = IndoreType.body, color = plumPrimary)
            }
            Text(if (expanded) "▲" else "▼", style = IndoreType.body, color = hintGrey)
        }

        AnimatedVisibility(visible = expanded) {
            Column(Modifier.padding(top = 12.dp)) {
                // Devices are matched to this card by deviceType, so each slot only lists its own
                // kind.
                val savedForSlot = saved.filter { it.deviceType == slot }
                val discoveredForSlot = discovered.filter {
                    // Nearby excludes any address already saved, so a device appears once.
                    // Example: saved {A} and discovered {A, B} gives a nearby list of {B}.
                    it.deviceType == slot && savedForSlot.none { s -> s.address == it.address }
                }

                if (savedForSlot.isNotEmpty()) {
                    Text("SAVED", style = IndoreType.dataLabel, color = plumSecondary)
                    Spacer(Modifier.height(6.dp))
                    // A tap reconnects only if the saved address is in the current scan results.
                    // Otherwise nothing happens. Long press opens the Forget menu.
                    savedForSlot.forEach { device ->
                        var menuOpen by remember(device.address) { mutableStateOf(false) }
                        Box {
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .combinedClickable(
                                        onClick = {
                                            // Reconnect by matching from current scan results.
                                            discovered.firstOrNull { it.address == device.address }
                                                ?.let { coordinator.connect(it) }
                                        },
                                        onLongClick = { menuOpen = true },
                                    )
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The success dot goes on the saved row whose displayName equals
                                // the Connected state's name. Any other state casts to null and
                                // shows no dot.
                                if ((connection as? ConnectionState.Connected)?.name == device.displayName) {
                                    Dot(indoreSuccess); Spacer(Modifier.size(8.dp))
                                }
                                Text(device.displayName, style = IndoreType.body, color = plumPrimary)
                            }
                            // Inside the Box, so the menu anchors to this row; it closes before
                            // forget is called.
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text("Forget", style = IndoreType.body) },
                                    onClick = {
                                        menuOpen = false
                                        coordinator.forget(device)
                                    },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    CardDivider()
                    Spacer(Modifier.height(8.dp))
                }

                // The header reads SCANNING… until at least one unsaved device of this slot is
                // discovered.
                Text(
                    if (discoveredForSlot.isEmpty()) "SCANNING…" else "NEARBY",
                    style = IndoreType.dataLabel, color = plumSecondary,
                )
                Spacer(Modifier.height(6.dp))
                // Tapping connects and collapses at once without waiting for Connected, so the
                // card closes even if the connection later fails.
                discoveredForSlot.forEach { d ->
                    Text(
                        text = d.name,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { coordinator.connect(d); onCollapse() }
                            .padding(vertical = 8.dp),
                        style = IndoreType.body, color = plumPrimary,
                    )
                }

                // Disconnect targets the slot, not a specific device.
                if (connection is ConnectionState.Connected) {
                    Spacer(Modifier.height(8.dp))
                    CardDivider()
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Disconnect",
                        modifier = Modifier.clickable { coordinator.disconnect(slot) }.padding(vertical = 6.dp),
                        style = IndoreType.body, color = indoreDestructive,
                    )
                }
            }
        }
    }
}

/**
 * Fixed 8dp filled circle used as the connected marker.
 */
@Composable
private fun Dot(color: Color) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(color))
}

/**
 * A when expression over the enum with no else, so adding a DeviceType value will not compile
 * until it gets a label here.
 */
private fun slotLabel(t: DeviceType): String = when (t) {
    DeviceType.TRAINER -> "TRAINER"
    DeviceType.POWER_METER -> "POWER METER"
    DeviceType.HEART_RATE_MONITOR -> "HEART RATE"
}

/**
 * Connected and Connecting both show the device name. In any state other than Connected,
 * Connecting or Scanning, an expanded card reads "Scanning..." because expanding itself starts a
 * scan.
 */
private fun collapsedStatus(state: ConnectionState, expanded: Boolean): String = when (state) {
    is ConnectionState.Connected -> state.name
    is ConnectionState.Connecting -> state.name
    ConnectionState.Scanning -> "Scanning..."
    else -> if (expanded) "Scanning..." else "Tap to connect"
}
