/*
 * Serializable acknowledgement body whose ok flag defaults to true when omitted.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = true,
)
