package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable

/**
 * Response to a workout generation request. Either a generated
 * workout (type="workout") or a clarification request (type="clarification").
 */
@Serializable
data class GeneratedWorkoutResponse(
    val type: String,
    val name: String? = null,
    val description: String? = null,
    val intervals: List<WorkoutIntervalDto>? = null,
    val totalDuration: Int? = null,
    val intervalDescriptions: List<String>? = null,
    val refinedPrompt: String? = null,
    val why: String? = null,
) {
    /**
     * Wire values of `type`; the other fields default to null, so either kind decodes when its
     * unused fields are absent.
     */
    companion object {
        const val TYPE_CLARIFICATION = "clarification"
        const val TYPE_WORKOUT = "workout"
    }
}
