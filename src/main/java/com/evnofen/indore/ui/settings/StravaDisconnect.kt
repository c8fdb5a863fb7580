package com.evnofen.indore.ui.settings

import androidx.compose.runtime.MutableState
import com.evnofen.indore.data.StravaRepository

// Marks Strava as disconnected locally even if the remote disconnect fails.
internal suspend fun stravaDisconnect(stravaRepository: StravaRepository, onConnected: (Boolean) -> Unit) {
    runCatching { stravaRepository.disconnect() }
    // Cleared only after the remote attempt ends, so the UI shows connected until then.
    onConnected(false)
}
