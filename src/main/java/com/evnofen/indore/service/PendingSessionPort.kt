package com.evnofen.indore.service

/**
 * Access to the pending structured workout: fetch the queued session
 * (if any) and clear it.
 */
interface PendingSessionPort {
    /** The pending workout + its intervals, or null when the slot is empty. */
    suspend fun fetch(): PendingSession?
    /** Clear the pending workout. */
    suspend fun clear()
}
