package com.evnofen.indore.ui.ride

/**
 * "How hard did that feel?" chips shown in the post-ride summary.
 */
object RideFeedback {
    /**
     * Values should be unique, since labelFor returns the first match.
     */
    val chips = listOf(
        Chip("Too easy", "easy"),
        Chip("About right", "just_right"),
        Chip("Hard", "hard"),
        Chip("Brutal", "brutal"),
    )

    data class Chip(val label: String, val value: String)

    /** Feedback is shown only in summary mode, for a suggested ride
     *  that has a backend ID. */
    fun shouldShow(isSummaryMode: Boolean, wasSuggested: Boolean, backendRideId: String?): Boolean =
        isSummaryMode && wasSuggested && !backendRideId.isNullOrBlank()

    /**
     * Returns null when no chip has this value; matching is exact and case-sensitive.
     */
    fun labelFor(value: String): String? = chips.firstOrNull { it.value == value }?.label
}
