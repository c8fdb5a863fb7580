package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Request to turn debug logging on or off.
 */
@Serializable
data class DebugLogToggleRequest(
    val enabled: Boolean,
)
