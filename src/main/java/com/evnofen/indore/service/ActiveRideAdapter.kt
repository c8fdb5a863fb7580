/*
 * Implements ActiveRidePort by forwarding each suspend call unchanged to ActiveRideRepository.
 */
package com.evnofen.indore.service

import com.evnofen.indore.data.ActiveRideRepository

class ActiveRideAdapter(private val repo: ActiveRideRepository) : ActiveRidePort {
    override suspend fun register() { repo.register() }
    override suspend fun clear() { repo.clear() }
}
