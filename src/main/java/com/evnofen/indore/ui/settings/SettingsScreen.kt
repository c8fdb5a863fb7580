/*
 * Builds a settings page and the small composables it can be built from: cards, toggles, editable
 * profile fields and Strava and credits status rows. SettingsScreen collects the profile and
 * PowerMatch flows as Compose state and runs one-shot loads in a LaunchedEffect after
 * onAppearRefresh. Each load is caught on its own, and the results are handed to
 * SettingsScreenContent. Strava status lives in one state variable with three writers: the initial
 * status call, the stravaEvents stream and the disconnect dialog's callback. The field rows keep a
 * local text draft keyed on the stored value, and report it only on IME Done or when a held focus
 * is lost.
 */
package com.evnofen.indore.ui.settings

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.data.CreditsRepository
import com.evnofen.indore.data.ProfileRepository
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.data.StravaRepository
import com.evnofen.indore.net.ApiConfig
import com.evnofen.indore.ui.common.Formatting
import com.evnofen.indore.ui.common.LightScreenScaffold
import com.evnofen.indore.ui.common.cardRadius
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePrimary
import com.evnofen.indore.ui.theme.indoreSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Owns only transient UI state held with remember, which resets when the screen leaves
 * composition; repositories and callbacks come from the caller. The result of checkForUpdate is
 * kept only when UpdateCheck.isUpdateAvailable accepts it against the installed version code.
 */
@Composable
internal fun SettingsScreen(
    profileRepository: ProfileRepository,
    stravaRepository: StravaRepository,
    creditsRepository: CreditsRepository,
    settings: SettingsStore,
    coordinator: DeviceCoordinator,
    stravaEvents: Flow<Boolean>,
    showDebug: Boolean,
    onSignOut: () -> Unit,
    onOpenQa: () -> Unit,
    onAppearRefresh: suspend () -> Unit,
    /** Fetches the latest release, or null when there is none. */
    checkForUpdate: suspend () -> UpdateCheck.Release?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Scope is tied to this composition, so a disconnect coroutine launched from the dialog is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts from a default RiderProfile until the repository flow emits, so the first frames show
    // defaults rather than saved values.
    val profile by profileRepository.profile.collectAsState(initial = RiderProfile())
    // PowerMatch reads as off until the stored setting arrives.
    val powerMatch by settings.powermatchEnabled.collectAsState(initial = false)

    var email by remember { mutableStateOf<String?>(null) }
    // Three states: null while loading or after a failed call, then true or false. StravaRow draws
    // a spinner for null.
    var stravaConnected by remember { mutableStateOf<Boolean?>(null) }
    var creditsText by remember { mutableStateOf<String?>(null) }
    // Holds a single slot, so at most one device slot is expanded at a time; null means none.
    var expandedSlot by remember { mutableStateOf<DeviceType?>(null) }
    // Null until a newer release is found; then the latest release.
    var availableUpdate by remember { mutableStateOf<UpdateCheck.Release?>(null) }
    // Set through the content's onRequestDisconnect callback and read by the dialog at the bottom.
    var showDisconnect by remember { mutableStateOf(false) }
    // Both values are computed once per composition instance, so recomposition does not query the
    // package manager again.
    val version = remember { ApiConfig.versionName(context) }
    val currentVersionCode = remember { currentVersionCode(context) }

    // On open: refresh, then fetch identity, Strava status, credits and update availability.
    LaunchedEffect(Unit) {
        // Each step is wrapped separately so one failure cannot skip the rest. A failed step
        // leaves its value null: email stays unknown, the Strava row ignores taps and no credits
        // line shows.
        runCatching { onAppearRefresh() }
        // The steps run one after another, so this starts only after onAppearRefresh has returned
        // or thrown.
        email = runCatching { profileRepository.me().email }.getOrNull()
        // Null keeps the Strava row inert. After a failed status call, only a later stravaEvents
        // value replaces it.
        stravaConnected = runCatching { stravaRepository.status().connected }.getOrNull()
        // Uses cachedProfile() at this moment, not the profile collected above, to choose between
        // the Premium and plain credit wording.
        creditsText = runCatching {
            creditsBalanceLine(creditsRepository, profileRepository.cachedProfile())
        }.getOrNull()
        // A failed check becomes null. This block only ever sets availableUpdate and never clears
        // it.
        val latest = runCatching { checkForUpdate() }.getOrNull()
        if (UpdateCheck.isUpdateAvailable(currentVersionCode, latest)) availableUpdate = latest
    }

    // Keep the Strava status in sync with connection events.
    LaunchedEffect(Unit) {
        // Collection suspends for as long as the screen is shown, so it runs in its own effect
        // rather than blocking the loads above. Whichever of this and the status call writes last
        // wins.
        stravaEvents.collect { connected -> stravaConnected = connected }
    }

    LightScreenScaffold(title = "Settings", modifier = modifier) {
        // expandedSlot is hoisted here and changed only through onExpandedSlotChange.
        SettingsScreenContent(
            // Settings is a home page, and home is out of reach while a ride runs.
            isRiding = false,
            scope = scope,
            settings = settings,
            isDebugBuild = showDebug,
            onOpenQa = onOpenQa,
            versionName = version,
            coordinator = coordinator,
            expandedSlot = expandedSlot,
            onExpandedSlotChange = { expandedSlot = it },
            powermatch = powerMatch,
            profile = profile,
            profileRepository = profileRepository,
            stravaRepository = stravaRepository,
            context = context,
            email = email,
            onSignOut = onSignOut,
            stravaConnected = stravaConnected,
            onRequestDisconnect = { showDisconnect = true },
            creditsText = creditsText,
            availableUpdate = availableUpdate,
        )
    }

    // Dismissing, Cancel and Disconnect all close the dialog first. Disconnect then runs
    // stravaDisconnect in scope and gives it a setter for stravaConnected.
    if (showDisconnect) {
        AlertDialog(
            onDismissRequest = { showDisconnect = false },
            title = { Text("Disconnect Strava?") },
            text = {
                Text(
                    "Rides already on Strava stay there. Indoré stops auto-uploading new sessions " +
                        "until you reconnect. (The link is removed on next sync.)"
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showDisconnect = false
                    scope.launch {
                        stravaDisconnect(stravaRepository) { stravaConnected = it }
                    }
                }) { Text("Disconnect") }
            },
            dismissButton = {
                TextButton(onClick = { showDisconnect = false }) { Text("Cancel") }
            },
        )
    }

}

/** "47" or "12 to give" (Premium) — the footer credits line. */
private suspend fun creditsBalanceLine(credits: CreditsRepository, profile: RiderProfile): String {
    // Any exception from credits() propagates; the screen's runCatching turns it into a null
    // credits line.
    val b = credits.credits()
    // Example: a subscriber with shareableCredits 12 sees "12 to give"; a non-subscriber with
    // spendableCredits 47 sees "47".
    return if (profile.subscriptionActive) "${b.shareableCredits} to give" else "${b.spendableCredits}"
}

@Suppress("DEPRECATION") // versionCode is deprecated; it is only used below P
private fun currentVersionCode(context: android.content.Context): Long =
    runCatching {
        // Flag 0 requests no extra package details. Any failure here falls back to 0L through
        // getOrDefault.
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28 (P); older devices widen the int versionCode to
        // Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }.getOrDefault(0L)

@Composable
internal fun CardColumn(content: @Composable () -> Unit) {
    // Clips children to the rounded card shape and pads only the sides, leaving vertical spacing
    // to the rows inside.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(Color.White)
            .padding(horizontal = 16.dp),
    ) { content() }
}

@Composable
internal fun ToggleCard(title: String, checked: Boolean, enabled: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label dims to plumSecondary when the card is disabled.
        Text(title, modifier = Modifier.weight(1f),
            color = if (enabled) plumPrimary else plumSecondary, style = IndoreType.body)
        Switch(
            checked = checked,
            onCheckedChange = { if (enabled) onChecked(it) },
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = indorePrimary),
        )
    }
}

@Composable
internal fun NameFieldRow(value: String?, onCommit: (String?) -> Unit) {
    // Keyed on value: when the stored name changes, the draft resets to it and discards unsaved
    // typing. A null name shows as an empty field.
    var text by remember(value) { mutableStateOf(value ?: "") }
    FieldRow(label = "Display name") {
        // Passes the draft as is, including an empty string; onCommit decides what empty means.
        CommitField(text, { text = it }, placeholder = "your name",
            keyboardType = KeyboardType.Text, onDone = { onCommit(text) })
    }
}

@Composable
internal fun IntFieldRow(label: String, value: Int?, unit: String, onCommit: (String) -> Unit) {
    // Zero, negative or null values show as empty with the dash placeholder. For example, 0
    // renders "" and 250 renders "250".
    var text by remember(value) { mutableStateOf(value?.takeIf { it > 0 }?.toString() ?: "") }
    FieldRow(label = label) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Number keyboard type only hints the soft keyboard, so onCommit still receives
            // raw text to parse.
            CommitField(text, { text = it }, placeholder = "—", keyboardType = KeyboardType.Number,
                onDone = { onCommit(text) }, modifier = Modifier.width(90.dp))
            Text(" $unit", color = plumSecondary, style = IndoreType.dataLabel)
        }
    }
}

@Composable
internal fun WeightFieldRow(value: Double?, onCommit: (String) -> Unit) {
    var text by remember(value) {
        // Same rule as IntFieldRow: positive weights go through Formatting.oneDecimal, and null or
        // non-positive values show as empty.
        mutableStateOf(value?.takeIf { it > 0 }?.let { Formatting.oneDecimal(it) } ?: "")
    }
    FieldRow(label = "Weight") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CommitField(text, { text = it }, placeholder = "—", keyboardType = KeyboardType.Decimal,
                onDone = { onCommit(text) }, modifier = Modifier.width(90.dp))
            Text(" KG", color = plumSecondary, style = IndoreType.dataLabel)
        }
    }
}

@Composable
private fun FieldRow(label: String, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes the leftover width and pushes the trailing control to the right
        // edge.
        Text(label, modifier = Modifier.weight(1f), color = plumPrimary, style = IndoreType.body)
        trailing()
    }
}

@Composable
private fun CommitField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A field reports "not focused" once as it appears; committing then would send the text shown
    // before the profile loaded, so only a focus that was held and then lost commits.
    var focused by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged { state -> if (focused && !state.isFocused) onDone(); focused = state.isFocused },
        singleLine = true,
        textStyle = IndoreType.body,
        placeholder = { Text(placeholder, color = hintGrey, style = IndoreType.body) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = plumPrimary,
            unfocusedTextColor = plumPrimary,
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            cursorColor = indorePrimary,
            focusedBorderColor = indorePrimary,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}

@Composable
internal fun RowHeader(label: String, onClick: () -> Unit = {}, leading: @Composable () -> Unit = {}, trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = plumPrimary, style = IndoreType.body)
        Spacer(Modifier.width(12.dp))
        leading()
        // leading sits 12dp after the label, and this weighted spacer pushes trailing to the far
        // end.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

@Composable
internal fun StravaRow(connected: Boolean?, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Strava", color = plumPrimary, style = IndoreType.body)
        Spacer(Modifier.weight(1f))
        when (connected) {
            // While the status is unknown, neither button exists, so no tap can connect or
            // disconnect.
            null -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = indorePrimary)
            true -> {
                // An 8dp success-coloured dot marks the connected state beside Disconnect.
                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(indoreSuccess))
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onDisconnect) { Text("Disconnect") }
            }
            false -> TextButton(onClick = onConnect) { Text("Connect") }
        }
    }
}

@Composable
internal fun CreditsRow(text: String?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Ride credits", color = plumPrimary, style = IndoreType.body)
        Spacer(Modifier.weight(1f))
        // A null text, such as after a failed credits load, shows an em dash instead.
        Text(text ?: "—", color = plumPrimary,
            style = IndoreType.dataValue.copy(fontSize = 18.sp))
    }
}
