package com.evnofen.indore.ui.settings

import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.data.ProfileRepository

// Failures are swallowed; the outcome is not reported back.
internal suspend fun ProfileRepository.updateFtp(c: SettingsValidation.IntCommit.Value) {
  // The value fills the first request argument; the others use constructor defaults.
  runCatching { update(ProfileUpdateRequest(c.value)) }
}
