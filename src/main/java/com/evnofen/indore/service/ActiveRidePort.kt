package com.evnofen.indore.service

/** Registers and clears the rider's active-ride presence. */
interface ActiveRidePort {
    /**
     * Marks the rider as having an active ride; clear removes it.
     */
    suspend fun register()
    suspend fun clear()
}
