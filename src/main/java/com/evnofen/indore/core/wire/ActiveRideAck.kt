/*
 * Serializable wire message that holds a single boolean flag, active.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class ActiveRideAck(
    val active: Boolean,
)
