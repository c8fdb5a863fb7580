package com.evnofen.indore.ui.settings

import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.data.ProfileRepository

// Failures are swallowed; the outcome is not reported back.
internal suspend fun ProfileRepository.updateFthr(c: SettingsValidation.IntCommit.Value) {
  // The value is the second request argument; null fills the first position.
  runCatching { update(ProfileUpdateRequest(null, c.value)) }
}
