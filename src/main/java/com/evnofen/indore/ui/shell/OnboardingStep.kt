package com.evnofen.indore.ui.shell

/** The onboarding screens, shown one at a time in this order. */
internal enum class OnboardingStep {
    /**
     * Declaration order is the screen order, since next and previous step by ordinal.
     */
    NAME, TRAINER, POWER_METER, FTP, FTHR, STRAVA, SWIPE_HINT;

    /** Steps that can be walked past without a value: trainer, power meter, FTHR and Strava. */
    val skippable: Boolean get() = this == TRAINER || this == POWER_METER || this == FTHR || this == STRAVA

    val isFirst: Boolean get() = ordinal == 0
    val isLast: Boolean get() = ordinal == entries.lastIndex

    /**
     * Returns null after SWIPE_HINT, as previous does before NAME.
     */
    fun next(): OnboardingStep? = if (isLast) null else entries[ordinal + 1]
    fun previous(): OnboardingStep? = if (isFirst) null else entries[ordinal - 1]

    companion object {
        val order: List<OnboardingStep> get() = entries
    }
}
