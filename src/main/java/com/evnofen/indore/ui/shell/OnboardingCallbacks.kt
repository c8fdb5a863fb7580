package com.evnofen.indore.ui.shell

import com.evnofen.indore.core.device.DeviceType

/** Callbacks the onboarding flow needs — persistence, Strava, and device lookups. */
class OnboardingCallbacks(
    val commitName: suspend (String) -> Unit,
    val commitFtp: suspend (Int) -> Unit,
    val commitFthr: suspend (Int) -> Unit,
    val buildStravaUrl: suspend () -> String,
    val checkStravaStatus: suspend () -> Boolean,
    val onFindDevices: (DeviceType) -> Unit,
    val complete: suspend () -> Unit,
) {
    /** "Find devices" on the trainer step. */
    val onTrainer: () -> Unit get() = { onFindDevices(DeviceType.TRAINER) }

    /** "Find devices" on the power-meter step. */
    val onPowerMeter: () -> Unit get() = { onFindDevices(DeviceType.POWER_METER) }
}
