package com.evnofen.indore.core.model

/** In-memory HR toggle state with its optional BPM bounds. */
class RideModeState {
    var isHR: Boolean = false
    var hrLowBpm: Int? = null
    var hrHighBpm: Int? = null

    /**
     * This returns to power mode with both BPM bounds unset.
     */
    fun clear() {
        isHR = false
        hrLowBpm = null
        hrHighBpm = null
    }
}
