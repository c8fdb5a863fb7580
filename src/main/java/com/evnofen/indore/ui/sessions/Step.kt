package com.evnofen.indore.ui.sessions

/**
 * Private, so only this file can refer to these stages.
 */
private enum class Step {
    FORM,
    QUIZ,
    BUILDER,
    LOADING,
    PREVIEW,
}
