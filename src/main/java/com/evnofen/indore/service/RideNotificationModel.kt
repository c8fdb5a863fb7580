/*
 * Ride state that RideNotificationContent.build turns into text; showSkip and showCooldown decide
 * whether the Skip and Cool down buttons appear.
 */
package com.evnofen.indore.service

data class RideNotificationModel(
    val sessionName: String?,
    val paused: Boolean,
    val intervalLabel: String?,
    val showSkip: Boolean,
    val showCooldown: Boolean,
)
