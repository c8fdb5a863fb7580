/*
 * Builds the settings screen as one column of sections: device slots, the Powermatch switch,
 * profile fields, the Strava and account card, and footer links. It draws only from the values
 * passed in and does not hold its own state. User actions go back through callbacks, or through
 * writes that run in the caller's scope without being awaited, so shown values change only when
 * the caller passes new ones. Which device card is expanded is owned by the caller through
 * expandedSlot and onExpandedSlotChange.
 */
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
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.shell.launchCustomTab
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
internal fun SettingsScreenContent(isRiding: Boolean, scope: CoroutineScope, settings: SettingsStore, isDebugBuild: Boolean, onOpenQa: () -> Unit, versionName: String, coordinator: DeviceCoordinator, expandedSlot: DeviceType?, onExpandedSlotChange: (DeviceType?) -> Unit, powermatch: Boolean, profile: RiderProfile, profileRepository: ProfileRepository, stravaRepository: StravaRepository, context: Context, email: String?, onSignOut: () -> Unit, stravaConnected: Boolean?, onRequestDisconnect: () -> Unit, creditsText: String?, availableUpdate: UpdateCheck.Release?) {
    // Tapping the card that is already expanded sets null, and tapping any other card switches to
    // it. For example, with A expanded, tapping B gives B and tapping A gives null. onCollapse
    // clears the state only when this card is the expanded one, so it cannot close a different
    // card.
    SectionHeader("Devices")
    // At most one device slot is expanded at a time.
    DeviceType.entries.forEach { type ->
        DeviceSlotCard(
            slot = type,
            coordinator = coordinator,
            expanded = expandedSlot == type,
            onToggle = { onExpandedSlotChange(if (expandedSlot == type) null else type) },
            onCollapse = { if (expandedSlot == type) onExpandedSlotChange(null) },
        )
        CardGap()
    }
    CardGap()
    // The switch is disabled while riding and shows the powermatch value passed in. The new value
    // is stored asynchronously.
    ToggleCard("Powermatch", powermatch, enabled = !isRiding, onChecked = { scope.launch { settings.storePowermatchEnabled(it) } })
    Spacer(Modifier.height(20.dp))
    SectionHeader("Personal")

    CardColumn {
        // A null text is treated as empty, and the current name is passed to the parser. The
        // profile is updated only when the parser returns a non-null name.
        NameFieldRow(profile.displayName) { text -> SettingsValidation.parseDisplayName(text.orEmpty(), profile.displayName)?.let { scope.launch { profileRepository.updateProfileName(it) } } }
        CardDivider()
        // Only a DoubleCommit.Value result is saved. Any other parse result drops the edit.
        WeightFieldRow(profile.weightKg) { text -> (SettingsValidation.parseWeight(text) as? SettingsValidation.DoubleCommit.Value)?.let { scope.launch { profileRepository.updateWeight(it) } } }
        CardDivider()
        // As with weight, only an IntCommit.Value result is saved.
        IntFieldRow("FTP", profile.ftp, "W") { text -> (SettingsValidation.parseFtp(text) as? SettingsValidation.IntCommit.Value)?.let { scope.launch { profileRepository.updateFtp(it) } } }
        CardDivider()
        IntFieldRow("FTHR", profile.fthr, "BPM") { text -> (SettingsValidation.parseFthr(text) as? SettingsValidation.IntCommit.Value)?.let { scope.launch { profileRepository.updateFthr(it) } } }
    }
    CardGap()

    // Strava account: connect / disconnect, signed-in account and sign out.
    CardColumn {
        // The row click acts only when stravaConnected is exactly false, so an unknown (null)
        // state does nothing. A failure while building the URL is swallowed, and then no tab
        // opens.
        RowHeader("Strava", onClick = {
            if (stravaConnected == false) scope.launch { runCatching { stravaRepository.buildStravaConnectUrl() }.onSuccess { context.launchCustomTab(it) } }
        }) {
            // Disconnect has its own click handler and only asks the caller to disconnect.
            if (stravaConnected == true) Text("Disconnect", color = indorePrimary.copy(alpha = 0.9f), style = IndoreType.body, modifier = Modifier.clickable { onRequestDisconnect() }.padding(start = 8.dp))
            else Text("Connect", color = textNeutral, style = IndoreType.body)
        }
        CardDivider()
        RowHeader("Signed In") {
            // A null or blank email shows no label, while Sign Out is always shown.
            email?.takeIf { it.isNotBlank() }
                ?.let { Text(it, color = hintGrey, style = IndoreType.dataLabel) }
            Text("Sign Out", color = textNeutral, style = IndoreType.body, modifier = Modifier.clickable(onClick = onSignOut).padding(start = 10.dp))
        }
        // The divider and the credits row appear only when credits text exists.
        creditsText?.let {
            CardDivider()
            CreditsRow(it)
        }
    }
    Spacer(Modifier.height(28.dp))
    val pendingUpdate = availableUpdate
    // The update link opens the release's apkUrl in a custom tab.
    if (pendingUpdate != null) {
        Text("New build available", color = indorePrimary, style = IndoreType.body, modifier = Modifier.fillMaxWidth().clickable { context.launchCustomTab(pendingUpdate.apkUrl) }.padding(vertical = 10.dp))
    }
    // The QA Console entry is shown only when isDebugBuild is true.
    if (isDebugBuild) {
        Text("QA Console", color = plumSecondary, style = IndoreType.body, modifier = Modifier.fillMaxWidth().clickable { onOpenQa() }.padding(vertical = 10.dp))
    }
    Text("Indore $versionName", color = hintGrey, style = IndoreType.dataLabel, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
}

/** Colour of the plain text actions (Connect, Sign Out): the card's own text colour, not an accent. */
internal val textNeutral = plumPrimary
