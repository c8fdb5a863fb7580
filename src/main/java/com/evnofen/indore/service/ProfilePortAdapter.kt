/*
 * Bridges ProfilePort to ProfileRepository: refresh calls fetch and ignores its return value.
 */
package com.evnofen.indore.service

import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.data.ProfileRepository

class ProfilePortAdapter(private val repo: ProfileRepository) : ProfilePort {
    override suspend fun refresh() { repo.fetch() }
    override suspend fun cached(): RiderProfile = repo.cachedProfile()
}
