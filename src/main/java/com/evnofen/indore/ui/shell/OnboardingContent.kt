package com.evnofen.indore.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evnofen.indore.core.device.DeviceType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-step body of the onboarding animation — wires the live state and side effects (device
 * scans, the Strava custom tab) into the shared [StepContent].
 */
private class OnboardingContent(
    private val name: MutableState<String>,
    private val ftp: MutableState<String>,
    private val fthr: MutableState<String>,
    private val callbacks: OnboardingCallbacks,
    private val scope: CoroutineScope,
    private val stravaConnected: MutableState<Boolean>,
    private val stravaOpening: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, OnboardingStep) -> Unit {

    /**
     * Each state value read here recomposes the step when it changes. The change callbacks write
     * straight back into those same states.
     */
    @Composable
    override fun invoke(contentScope: AnimatedContentScope, current: OnboardingStep) =
        StepContent(
            step = current,
            name = name.value,
            onNameChange = { name.value = it },
            ftp = ftp.value,
            onFtpChange = { ftp.value = it },
            fthr = fthr.value,
            onFthrChange = { fthr.value = it },
            stravaConnected = stravaConnected.value,
            stravaOpening = stravaOpening.value,
            onTrainer = { callbacks.onFindDevices(DeviceType.TRAINER) },
            onPowerMeter = { callbacks.onFindDevices(DeviceType.POWER_METER) },
            onStravaConnect = { context ->
                stravaOpening.value = true
                // Any failure to build the URL just clears the opening flag, so the button
                // returns to its unconnected state without surfacing the reason.
                scope.launch {
                    val url = runCatching { callbacks.buildStravaUrl() }.getOrNull()
                    // When a URL is built, the opening flag is left set here; this block clears it
                    // only on failure.
                    if (url != null) launchCustomTab(context, url) else stravaOpening.value = false
                }
            },
        )
}
