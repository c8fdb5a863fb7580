package com.evnofen.indore.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.data.ProfileRepository
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.data.StravaRepository
import com.evnofen.indore.ui.common.CardDivider
import com.evnofen.indore.ui.common.CardGap
import com.evnofen.indore.ui.common.SectionHeader
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.shell.launchCustomTab
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun SettingsScreenContent(isRiding: Boolean, scope: CoroutineScope, settings: SettingsStore, isDebugBuild: Boolean, onOpenQa: () -> Unit, versionName: String, coordinator: DeviceCoordinator, expandedSlot: MutableState<DeviceType?>, powermatch: State<Boolean>, profile: State<RiderProfile>, profileRepository: ProfileRepository, stravaRepository: StravaRepository, context: Context, email: MutableState<String?>, onSignOut: () -> Unit, stravaConnected: MutableState<Boolean>, confirmDisconnect: MutableState<Boolean>, creditsLine: MutableState<String?>, update: MutableState<UpdateCheck.Release?>) {
    SectionHeader("Devices")
    // At most one device slot is expanded at a time.
    DeviceType.entries.forEach { type ->
        DeviceSlotCard(
            type = type,
            coordinator = coordinator,
            expanded = expandedSlot.value == type,
            onToggleExpand = { expandedSlot.value = if (expandedSlot.value == type) null else type },
            onUnpair = { if (expandedSlot.value == type) expandedSlot.value = null },
        )
        CardGap()
    }
    CardGap()
    // Locked while riding. The new value is saved on the passed scope, and the switch moves only
    // once powermatch updates.
    ToggleCard("Powermatch", powermatch.value, enabled = !isRiding, onChange = { scope.launch { settings.setPowermatch(it) } })
    Spacer(Modifier.height(20.dp))
    SectionHeader("Personal")

    CardColumn {
        EditableProfileRow("Name", profile.value.riderName, scope) { profileRepository.setRiderName(it) }
        CardDivider()
        // An age of zero or less shows as empty. Input that is not an integer is passed on as
        // null.
        EditableProfileRow("Age", if (profile.value.riderAge > 0) "${profile.value.riderAge}" else null, scope, KeyboardType.Number) { profileRepository.setRiderAge(it.toIntOrNull()) }
        CardDivider()
        // Input that does not parse as a number is dropped and the stored weight is kept.
        EditableProfileRow("Weight", "${profile.value.riderWeightKg}", scope, KeyboardType.Decimal) { it.toDoubleOrNull()?.let { v -> profileRepository.setRiderWeightKg(v) } }
        CardDivider()
        EditableProfileRow("Bike Weight", "${profile.value.bikeWeightKg}", scope, KeyboardType.Decimal) { it.toDoubleOrNull()?.let { v -> profileRepository.setBikeWeightKg(v) } }
        CardDivider()
        PowerZonesRow(profile.value.ftpWatts, profile.value.powerZones, scope, profileRepository)
    }
    CardGap()

    // Strava account: connect / disconnect, signed-in account and sign out.
    CardColumn {
        // The header opens Strava authorization only when not connected. When connected, the tap
        // does nothing.
        RowHeader("Strava", onClick = {
            if (!stravaConnected.value) { context.launchCustomTab("${StravaAuth.AUTHORIZE_URL}?${StravaAuth.authorizeQuery()}") }
        }) {
            // Tapping only raises the confirmation flag. Nothing is disconnected here.
            if (stravaConnected.value) Text("Disconnect", color = indorePrimary.copy(alpha = 0.9f), style = IndoreType.body, modifier = Modifier.clickable { confirmDisconnect.value = true }.padding(start = 8.dp))
            else Text("Connect", color = textNeutral, style = IndoreType.body)
        }
        if (stravaConnected.value) {
            CardDivider()
            RowHeader("Signed In") {
                // A missing or blank email shows nothing, but Sign Out stays available.
                email.value?.takeIf { it.isNotBlank() }
                    ?.let { Text(it, color = hintGrey, style = IndoreType.dataLabel) }
                Text("Sign Out", color = textNeutral, style = IndoreType.body, modifier = Modifier.clickable(onClick = onSignOut).padding(start = 10.dp))
            }
        }
        creditsLine.value?.let {
            CardDivider()
            Text(it, color = hintGrey, style = IndoreType.body, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
        }
    }
    Spacer(Modifier.height(28.dp))
    // Read once so the click opens the release shown in this composition.
    val pendingUpdate = update.value
    if (pendingUpdate != null) {
        Text("New build available", color = indorePrimary, style = IndoreType.body, modifier = Modifier.fillMaxWidth().clickable { context.launchCustomTab(pendingUpdate.apkUrl) }.padding(vertical = 10.dp))
    }
    // Shown only in debug builds.
    if (isDebugBuild) {
        Text("QA Console", color = plumSecondary, style = IndoreType.body, modifier = Modifier.fillMaxWidth().clickable { onOpenQa() }.padding(vertical = 10.dp))
    }
    Text("Indore $versionName", color = hintGrey, style = IndoreType.dataLabel, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
}
