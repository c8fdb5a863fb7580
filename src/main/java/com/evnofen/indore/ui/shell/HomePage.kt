package com.evnofen.indore.ui.shell

/** The horizontally swipeable pages of the home shell, each with its display title. */
enum class HomePage(val title: String) {
    /**
     * Reordering entries changes each page's ordinal along with its position.
     */
    SETTINGS("Settings"),
    HISTORY("Ride history"),
    BASE_RIDE("Base ride"),
    SESSIONS("Sessions"),
}
