package com.evnofen.indore.ui.ride

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

import com.evnofen.indore.AppGraph
import com.evnofen.indore.core.model.RidePhase
import com.evnofen.indore.core.model.RideZone
import com.evnofen.indore.service.RideForegroundService
import com.evnofen.indore.service.RideNotificationContent
import com.evnofen.indore.ui.components.IntervalGraphData
import com.evnofen.indore.ui.nav.RideBackAction
import com.evnofen.indore.ui.nav.rideBackAction
import com.evnofen.indore.ui.theme.IndoreBackground
import com.evnofen.indore.ui.theme.IndoreType

import kotlin.math.floor
import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Phase-driven routing: RIDING/PAUSED -> [RideScreen], FINISHED -> [RideSummary],
 * IDLE -> back to home. Collects engine and device state, maps it to
 * RideScreenState, and wires [RideScreenActions] to the ride controller.
 */
@Composable
fun RideRoute(graph: AppGraph, onExitHome: () -> Unit) {
    val ride = graph.rideController
    val context = LocalContext.current
    val phase by ride.phase.collectAsState()
    // findActivity can return null, which is why moving the task to the background is a safe call.
    val activity = remember(context) { context.findActivity() }

    // Back either moves the app to the background, finishes the ride and
    // returns Home, or just returns Home, depending on the current phase.
    BackHandler {
        when (rideBackAction(phase)) {
            RideBackAction.BACKGROUND -> activity?.moveTaskToBack(true)
            RideBackAction.FINISH -> {
                // The ride is marked done before leaving, so Home does not see a finished ride
                // still pending.
                ride.done()
                onExitHome()
            }
            RideBackAction.DEFAULT -> onExitHome()
        }
    }

    // A finished ride stops the foreground service; an idle phase also
    // returns Home.
    LaunchedEffect(phase) {
        when (phase) {
            RidePhase.FINISHED -> RideForegroundService.stop(context)
            RidePhase.IDLE -> {
                RideForegroundService.stop(context)
                onExitHome()
            }
            else -> {}
        }
    }

    // IDLE renders a blank frame, because navigation back Home happens in the effect above.
    when (phase) {
        RidePhase.RIDING, RidePhase.PAUSED -> LiveRide(graph)
        RidePhase.FINISHED -> FinishedSummary(graph, onExitHome)
        RidePhase.IDLE -> {
            // Transient blank frame while navigating away; the LaunchedEffect
            // above handles returning Home.
            Box(Modifier.fillMaxSize().background(IndoreBackground))
        }
    }
}

@Composable
private fun LiveRide(graph: AppGraph) {
    val ride = graph.rideController
    val device = graph.deviceCoordinator
    val scope = rememberCoroutineScope()

    val engine by ride.rideState.collectAsState()
    val trainerData by device.trainer.trainerData.collectAsState()
    val trainerPower by device.trainer.smoothedPower.collectAsState()
    val pmPower by device.powerMeter.smoothedPower.collectAsState()
    val pmState by device.powerMeter.connectionState.collectAsState()
    val hr by device.heartRate.heartRate.collectAsState()
    val hrState by device.heartRate.connectionState.collectAsState()
    val trainerState by device.trainer.connectionState.collectAsState()
    // Count-up vs countdown toggle for the interval timer, persisted in settings.
    val countsUp by graph.settings.intervalCountsUp.collectAsState(initial = false)

    // Transient HR-prompt / resistance-toast text for the coach copy,
    // cleared again after four seconds.
    var coachMessage by remember { mutableStateOf<String?>(null) }
    // Both streams write the same slot, and whichever emits last is shown.
    LaunchedEffect(Unit) { ride.hrPrompts.collect { coachMessage = it.message } }
    LaunchedEffect(Unit) { ride.resistanceToasts.collect { coachMessage = it } }
    // The timer is keyed on the message text, so a different message restarts the four-second
    // window. An identical message arriving while the first is still shown does not change the
    // key, so it does not extend the window.
    LaunchedEffect(coachMessage) {
        if (coachMessage != null) {
            delay(4000)
            coachMessage = null
        }
    }

    // Reading the state once means every field below comes from the same engine snapshot in this
    // composition.
    val engineValue = engine
    val isHrRide = ride.isHrRide
    // A connected power meter wins over the trainer; trainer power is the
    // fallback when no power meter is connected.
    val livePower = if (pmState.isConnected) pmPower else trainerPower

    // HR coaching: live pulse, signal loss and % of FTHR.
    val fthr = ride.rideFthr
    val bpm = hr
    val livePulse = bpm.takeIf { it > 0 }
    // In an HR ride the no-signal state is raised when the strap is disconnected, reports no pulse
    // (0 or less), or flags a bad signal. Outside HR rides it is always false.
    val hrNoSignal = isHrRide && (!hrState.isConnected || bpm <= 0 ||
        device.heartRate.isSignalBad())
    // For example, 150 bpm against an FTHR of 160 gives 93.75. The value is null when FTHR is
    // missing or 0, or when there is no live pulse, so it never divides by zero.
    val hrPercent = if (fthr != null && fthr > 0 && livePulse != null)
        bpm.toDouble() / fthr * 100.0 else null
    // A wire value of "zone3" becomes 3 and then RideZone.fromNumber(3). Anything that does not
    // parse to an integer yields no zone.
    val sceneZone: RideZone? = engineValue.zoneColorWire
        ?.removePrefix("zone")?.toIntOrNull()?.let { RideZone.fromNumber(it) }
    val intervalLabel: String? = engineValue.currentInterval?.label

    // The graph's live traces hold one sample per elapsed second (index = second): the power and
    // pulse shown when that second is first composed, null where there was no reading.
    val powerSamples = remember { mutableStateListOf<Int?>() }
    val hrSamples = remember { mutableStateListOf<Int?>() }
    val second = floor(engineValue.liveRideElapsed).toInt()
    LaunchedEffect(second) {
        while (powerSamples.size <= second) {
            powerSamples += livePower
            hrSamples += livePulse
        }
    }

    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        RideScreen(
            state = RideScreenState(
                elapsedSeconds = floor(engineValue.liveRideElapsed).toInt(),
                intervalLabel = intervalLabel,
                intervalRemainingSeconds = engineValue.intervalRemaining?.let { floor(it).toInt() },
                intervalKilojoules = engineValue.intervalKilojoules?.roundToInt(),
                intervalCountsUp = countsUp,
                nextText = engineValue.nextDisplayInterval?.label,
                showIntervalCard = engineValue.currentInterval != null &&
                    (!engineValue.isSteadyPower || intervalLabel != null),
                smoothedPowerWatts = livePower,
                targetWatts = if (isHrRide) null else engineValue.targetPowerWatts,
                isHrMode = isHrRide,
                heartRate = livePulse,
                hrNoSignal = hrNoSignal,
                hrZonePct = hrPercent,
                energyKilojoules = ride.rideKilojoules,
                cadenceRpm = trainerData?.cadence?.roundToInt(),
                showSkip = RideNotificationContent.showSkip(engineValue.isSteadyPower, isHrRide),
                showHrResistance = isHrRide && trainerState.isConnected,
                showWattsAdjust = !isHrRide && engineValue.targetPowerWatts != null,
                sceneZone = sceneZone,
                graph = IntervalGraphData(
                    displayIntervals = engineValue.displayIntervals,
                    elapsedSeconds = engineValue.liveRideElapsed,
                    isSteadyPower = engineValue.isSteadyPower,
                    isSession = engineValue.isUserSession,
                    ftp = ride.rideFtp,
                    isHrMode = isHrRide,
                    fthr = fthr,
                    hrBandLowBpm = ride.hrBandLowBpm,
                    hrBandHighBpm = ride.hrBandHighBpm,
                    activeKjIntervalIndex =
                        if (engineValue.currentKJTarget != null) engineValue.displayIntervalIndex else null,
                    powerSamples = powerSamples,
                    hrSamples = hrSamples,
                ),
            ),
            actions = RideScreenActions(
                onStop = { ride.stop() },
                onSkip = { ride.skip() },
                onAdjustWatts = { ride.adjustManualOffset(it) },
                onNudgeResistance = { ride.nudgeHrResistance(it) },
                onToggleIntervalCountUp = { scope.launch { graph.settings.setIntervalCountsUp(!countsUp) } },
            ),
            toastMessage = coachMessage,
        )
        // Pre-ride countdown overlay.
        engineValue.countdownSeconds?.let { CountdownOverlay(it) }
    }
}

@Composable
private fun CountdownOverlay(n: Int) {
    Box(
        Modifier.fillMaxSize().background(Color(0xE60A0A0A)),
        contentAlignment = Alignment.Center,
    ) {
        // Zero or a negative count shows "GO" instead of a number.
        Text(if (n <= 0) "GO" else n.toString(), style = IndoreType.heroData.copy(fontSize = 120.sp), color = Color.White)
    }
}

@Composable
private fun FinishedSummary(graph: AppGraph, onExitHome: () -> Unit) {
    val ride = graph.rideController
    val stop by ride.lastStopResult.collectAsState()
    val rideId = stop?.rideId
    val scope = rememberCoroutineScope()
    // The feedback picked here, and whether an AI summary retry is in flight.
    var feedback by remember { mutableStateOf<String?>(null) }
    var generating by remember { mutableStateOf(false) }
    // Bumped when a retry has stored a new description, so the ride is read again.
    var reloads by remember { mutableStateOf(0) }

    // Loading restarts whenever the ride id changes. With no id, or no stored ride for it, the
    // value stays null.
    val summary by produceState<RideSummaryData?>(initialValue = null, rideId, reloads) {
        val id = rideId ?: return@produceState
        val ride = graph.database.rideDao().getRide(id) ?: return@produceState
        val dps = graph.database.rideDao().getDataPointsSorted(id)
        value = RideSummaryMapper.build(ride, dps, isSummaryMode = true, backendRideId = stop?.upload?.id)
    }

    // Until the summary loads, a blank white screen is shown and the rest of the composable is
    // skipped.
    val data = summary ?: run {
        Box(Modifier.fillMaxSize().background(Color.White))
        return
    }

    // Feedback and the analysis need the server's id for the ride, which only an upload gives.
    RideSummary(
        data = data.copy(summaryGenerating = generating),
        selectedFeedback = feedback,
        onFeedback = { value ->
            feedback = value
            scope.launch { runCatching { graph.rideRepository.sendFeedback(data.backendRideId!!, value) } }
        },
        onRetrySummary = {
            generating = true
            scope.launch {
                // The new description is stored with the ride, as the upload stores the first one.
                // Without the server's id (the upload failed), the ride is uploaded again instead.
                runCatching {
                    if (data.backendRideId == null) graph.rideUploadManager.retryPendingUploads()
                    else graph.rideRepository.analyze(data.backendRideId).description
                        ?.let { graph.database.rideDao().setDescription(data.rideId, it) }
                }
                generating = false
                reloads++
            }
        },
        onDone = {
            ride.done()
            onExitHome()
        },
        onDelete = {
            // The delete the history uses; the summary then closes as Done does.
            scope.launch {
                graph.deleteRide(data.rideId).join()
                ride.done()
                onExitHome()
            }
        },
    )
}
