/*
 * Builds the base ride tab from persisted settings, the profile and per-device connection flows,
 * each collected into Compose state and folded into one BaseRideUiState on every recomposition.
 * The screen's callbacks write back to settings in coroutines from the composition scope. The
 * resulting flow changes then recompose the page. Start either hands a RideSetup built from the
 * current values to onStart, or raises a flag that swaps the whole screen for ClaimCreditsGate
 * until it closes.
 */
package com.evnofen.indore.ui.ride

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.evnofen.indore.AppGraph
import com.evnofen.indore.core.device.ConnectionState
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.net.ApiException
import com.evnofen.indore.service.RideSetup

import kotlinx.coroutines.launch

/**
 * The composition root for the base ride tab: collects settings + connection state, gates the
 * Start action behind [CreditsGate] (showing [OutOfCreditsGate] when it blocks), and drives
 * [BaseRideScreen].
 */
@Composable
fun BaseRidePage(
    graph: AppGraph,
    onStart: (RideSetup) -> Unit,
    modifier: Modifier = Modifier,
) {
    val settings = graph.settings
    val deviceCoordinator = graph.deviceCoordinator
    val scope = rememberCoroutineScope()

    // Each initial value is what the screen shows until the settings flow first emits, so the
    // first frame can briefly show these defaults instead of stored choices.
    val useHRMode by settings.useHRMode.collectAsState(initial = false)
    val useAbsoluteWatts by settings.useAbsoluteWatts.collectAsState(initial = false)
    val rideZone by settings.rideZone.collectAsState(initial = 2)
    val absoluteWatts by settings.absoluteWatts.collectAsState(initial = 180)
    val hrRideZone by settings.hrRideZone.collectAsState(initial = 2)
    val absoluteBpm by settings.absoluteBpm.collectAsState(initial = 150)
    val warmupMinutes by settings.warmupMinutes.collectAsState(initial = 3)
    val cooldownMinutes by settings.cooldownMinutes.collectAsState(initial = 3)
    val powermatchEnabled by settings.powermatchEnabled.collectAsState(initial = false)

    val profile by graph.profileRepository.profile.collectAsState(initial = null)

    // collectAsState() with no initial value means connectionState returns a StateFlow, whose
    // current value is read immediately.
    val trainerState by deviceCoordinator.connectionState(DeviceType.TRAINER)
        .collectAsState()
    val powerMeterState by deviceCoordinator.connectionState(DeviceType.POWER_METER)
        .collectAsState()
    val heartRateState by deviceCoordinator.connectionState(DeviceType.HEART_RATE_MONITOR)
        .collectAsState()
    // A connected heart rate sensor is both the HR source and the strap HR mode needs.
    val heartRateConnected = heartRateState is ConnectionState.Connected

    // Plain remember keeps the flag across recompositions but not across a configuration change,
    // where the gate would disappear.
    val showGate = remember { mutableStateOf(false) }

    val uiState = BaseRideUiState(
        useHRMode = useHRMode,
        useAbsoluteTarget = useAbsoluteWatts,
        powerZone = rideZone,
        absoluteWatts = absoluteWatts,
        hrZone = hrRideZone,
        absoluteBpm = absoluteBpm,
        hasHrSource = heartRateConnected,
        hrStrapConnected = heartRateConnected,
        fthr = profile?.fthr,
        trainer = trainerState,
        powerMeter = powerMeterState,
        heartRate = heartRateState,
    )

    // The early return replaces the ride screen with the gate; once onClose clears the flag, the
    // next recomposition shows the screen again.
    if (showGate.value) {
        ClaimCreditsGate(graph = graph, onClose = { showGate.value = false }, modifier = modifier)
        return
    }

    BaseRideScreen(
        uiState,
        { enabled: Boolean -> scope.launch { settings.setUseHRMode(enabled) } },
        { scope.launch { settings.setUseAbsoluteWatts(!useAbsoluteWatts) } },
        { newValue: Int ->
            scope.launch {
                // One value callback serves all four targets, chosen by the two mode flags: with
                // HR mode on and absolute off, for example, the value is stored as hrRideZone.
                when {
                    !useHRMode && !useAbsoluteWatts -> settings.setRideZone(newValue)
                    !useHRMode && useAbsoluteWatts -> settings.setAbsoluteWatts(newValue)
                    useHRMode && !useAbsoluteWatts -> settings.setHrRideZone(newValue)
                    else -> settings.setAbsoluteBpm(newValue)
                }
            }
        },
        {
            // profile is null until the repository emits, so this check runs against whatever
            // profile state has loaded at tap time.
            if (CreditsGate.shouldBlock(profile)) {
                showGate.value = true
            } else {
                // All fields come from the values captured in this composition, so the setup
                // matches what the screen last displayed.
                onStart(
                    RideSetup(
                        // HR mode only counts when a sensor is actually connected.
                        hrMode = useHRMode && heartRateConnected,
                        useAbsoluteTarget = useAbsoluteWatts,
                        powerZone = rideZone,
                        absoluteWatts = absoluteWatts,
                        hrZone = hrRideZone,
                        absoluteBpm = absoluteBpm,
                        warmupMinutes = warmupMinutes,
                        cooldownMinutes = cooldownMinutes,
                        powerMatchEnabled = powermatchEnabled,
                    ),
                )
            }
        },
        modifier,
    )
}

/**
 * [OutOfCreditsGate] with its claim joined to the credits repository. [onClose] runs on "Not now"
 * and after a claim went through; the ride start shows it too when the ride controller refuses a
 * ride for want of credits.
 */
@Composable
internal fun ClaimCreditsGate(graph: AppGraph, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Holds the in-flight state passed to OutOfCreditsGate; it is cleared before the result is
    // handled, on success and failure alike.
    val claiming = remember { mutableStateOf(false) }
    val claimError = remember { mutableStateOf<String?>(null) }
    OutOfCreditsGate(
        claiming = claiming.value,
        error = claimError.value,
        onClaim = { link ->
            claiming.value = true
            claimError.value = null
            scope.launch {
                // runCatching turns a failed claim into a Result instead of letting the exception
                // escape the launched coroutine.
                val result = runCatching { graph.creditsRepository.claim(link) }
                claiming.value = false
                result
                    .onSuccess {
                        // Refresh the profile, then dismiss the gate.
                        runCatching { graph.profileRepository.fetch() }
                        // A failed profile refresh is swallowed by its runCatching, so the gate
                        // still closes after a successful claim.
                        onClose()
                    }
                    .onFailure { err ->
                        claimError.value = (err as? ApiException)
                            ?.message ?: "Couldn't claim that link"
                    }
            }
        },
        onNotNow = onClose,
        modifier = modifier,
    )
}
