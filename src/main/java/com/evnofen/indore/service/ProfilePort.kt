package com.evnofen.indore.service

import com.evnofen.indore.core.model.RiderProfile

/**
 * Profile access for the ride: a refresh from the source and a read of the
 * cached profile.
 */
interface ProfilePort {
    /**
     * Refresh returns nothing; read the result through cached afterwards.
     */
    suspend fun refresh()
    suspend fun cached(): RiderProfile
}
