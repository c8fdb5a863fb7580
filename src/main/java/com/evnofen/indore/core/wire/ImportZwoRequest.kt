/*
 * Request payload holding one XML text, serialized via kotlinx.serialization.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class ImportZwoRequest(val xml: String)
