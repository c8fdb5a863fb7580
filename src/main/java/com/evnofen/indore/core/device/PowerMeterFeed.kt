/*
 * Read-only power-meter flows; both power values are nullable, unlike the heart-rate feed.
 */
package com.evnofen.indore.core.device

import kotlinx.coroutines.flow.StateFlow

interface PowerMeterFeed {
    val instantPower: StateFlow<Int?>
    val smoothedPower: StateFlow<Int?>
    val connectionState: StateFlow<ConnectionState>
}
