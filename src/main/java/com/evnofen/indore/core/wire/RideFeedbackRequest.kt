/*
 * Serializable request body carrying one feedback string, with companion constants naming four
 * difficulty values.
 */
package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

@Serializable
data class RideFeedbackRequest(
    val feedback: String,
) {
    /**
     * Nothing checks feedback against these constants, so any string is accepted.
     */
    companion object {
        const val EASY = "easy"
        const val JUST_RIGHT = "just_right"
        const val HARD = "hard"
        const val BRUTAL = "brutal"
    }
}
