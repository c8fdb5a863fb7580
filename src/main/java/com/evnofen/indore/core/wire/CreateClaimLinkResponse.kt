/*
 * Plain serializable record of four values read from or written to a wire format.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any field is absent.
 */
@Serializable
data class CreateClaimLinkResponse(
  val id: String,
  val token: String,
  val url: String,
  val shareableCredits: Int,
)
