package com.evnofen.indore.core.model

/** An absolute BPM target band; a null [highBpm] means uncapped. */
data class HRBand(val lowBpm: Int, val highBpm: Int?) {
    /**
     * Example: absolute(3) gives a band of 1 to 7, because the low end is clamped from -1.
     */
    companion object {
        /** ±4 BPM around [bpm], with the low end kept at 1 or more. */
        fun absolute(bpm: Int) = HRBand((bpm - 4).coerceAtLeast(1), bpm + 4)
    }
}
