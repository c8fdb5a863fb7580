package com.evnofen.indore.ui.settings

import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.data.ProfileRepository

// Failures are swallowed; the outcome is not reported back.
internal suspend fun ProfileRepository.updateWeight(c: SettingsValidation.DoubleCommit.Value) {
  // The value is the third request argument, after two nulls; later ones use defaults.
  runCatching { update(ProfileUpdateRequest(null, null, c.value)) }
}
