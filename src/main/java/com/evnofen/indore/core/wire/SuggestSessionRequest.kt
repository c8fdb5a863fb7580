package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/** Session suggestion request. Enums travel as lowercase strings. */
@Serializable
public data class SuggestSessionRequest(
    val feel: String, // "fresh" | "normal" | "heavy" | "wrecked"
    val minutes: Int,
    val flavor: String, // "surprise" | "easy" | "hard" | "long_steady" | "threshold"
    val note: String? = null,
) {
    public companion object {
        /**
         * Allowed lowercase values for feel; the constructor accepts any string and never checks
         * membership.
         */
        public val FEELS: List<String> = listOf("fresh", "normal", "heavy", "wrecked")
        /**
         * Allowed flavor values; "long_steady" travels with its underscore.
         */
        public val FLAVORS: List<String> = listOf("surprise", "easy", "hard", "long_steady", "threshold")
    }
}
