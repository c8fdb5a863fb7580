package com.evnofen.indore.ui.settings

import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.data.ProfileRepository

// Failures are swallowed; the outcome is not reported back.
internal suspend fun ProfileRepository.updateProfileName(name: String) {
  // The name is the fourth request argument, after three nulls.
  runCatching { update(ProfileUpdateRequest(null, null, null, name)) }
}
