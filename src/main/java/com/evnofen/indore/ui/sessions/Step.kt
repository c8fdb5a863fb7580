package com.evnofen.indore.ui.sessions

/**
 * The stages of the session-creation screen.
 */
internal enum class Step {
    FORM,
    QUIZ,
    BUILDER,
    LOADING,
    PREVIEW,
}
