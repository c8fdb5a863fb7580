package com.evnofen.indore.service

import com.evnofen.indore.core.model.RideConstants

/**
 * Pure formatter for the persistent ride notification.
 *
 * Notification text rules:
 *   Title : session name, or "Base ride" if missing or blank.
 *   Text  : current interval name, "Paused — <interval>" or "Paused" when paused,
 *           or empty string when no interval.
 *
 * Action labels:
 *   "End ride", "Cool down", "Skip"
 *
 * This object has no Android dependencies so it can be exercised in pure JVM unit tests.
 * The service-side wiring in RideForegroundService translates these values into an actual
 * android.app.Notification.
 */
object RideNotificationContent {
    /**
     * Changing this ID creates a new channel and leaves the old one in the system settings.
     */
    const val CHANNEL_ID = "ride"
    const val CHANNEL_NAME = "Ride"
    const val DEFAULT_TITLE = "Base ride"
    const val ACTION_END_LABEL = "End ride"
    const val ACTION_COOLDOWN_LABEL = "Cool down"
    const val ACTION_SKIP_LABEL = "Skip"

    fun build(model: RideNotificationModel): RideNotificationText {
        // Both null and whitespace-only names such as "  " fall back to DEFAULT_TITLE.
        val title = model.sessionName
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_TITLE

        val text = when {
            model.paused -> {
                // With no label the text is plain "Paused", with no dash separator.
                val label = model.intervalLabel ?: return RideNotificationText(title, "Paused")
                "Paused — $label"
            }

            else -> model.intervalLabel ?: ""
        }

        return RideNotificationText(title = title, text = text)
    }

    /** Whether the Cool down action should be shown. */
    fun showCooldown(cooldownMinutes: Int, currentIntervalLabel: String?): Boolean =
        cooldownMinutes > 0 && currentIntervalLabel != RideConstants.COOLDOWN_LABEL

    /** Whether the Skip action should be shown. */
    fun showSkip(isSteadyPower: Boolean, isHR: Boolean): Boolean =
        !isSteadyPower && !isHR
}
