/*
 * Serializable claim link record; createdAt may be absent when decoding, and then becomes null.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class ClaimLinkDto(
    val id: String,
    val token: String,
    val url: String,
    val createdAt: String? = null,
)
