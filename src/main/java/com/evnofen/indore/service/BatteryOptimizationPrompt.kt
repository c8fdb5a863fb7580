package com.evnofen.indore.service

/**
 * Copy for the battery-optimization exemption prompt and the rule for when
 * to show it.
 */
object BatteryOptimizationPrompt {

    /**
     * Dialog copy kept beside the rule; shouldPrompt(false, true, false) is the only input
     * combination that returns true.
     */
    const val TITLE = "Let it ride"
    const val BODY =
        "Android likes killing background apps. Exempt Indore so the ride survives a locked screen."
    const val CONFIRM = "Allow"
    const val DISMISS = "Not now"

    /**
     * Whether to show the exemption prompt: only once, only after the
     * notification-permission dialog has settled, and never once the OS has
     * already exempted us.
     */
    fun shouldPrompt(
        alreadyShown: Boolean,
        notificationPermissionSettled: Boolean,
        isIgnoringBatteryOptimizations: Boolean,
    ): Boolean = !alreadyShown &&
        notificationPermissionSettled &&
        !isIgnoringBatteryOptimizations
}
