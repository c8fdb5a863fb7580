/*
 * The two prompts the HR coach can return, each with display text.
 */
package com.evnofen.indore.engine

enum class HRPrompt(val message: String) {
    EASE_UP("Ease up."),
    A_BIT_MORE("A bit more."),
}
