/*
 * Picks a congratulation line from a fixed list, deterministically: a ride id's string hash
 * becomes a seed, and the seed is reduced to an index into the list.
 */
package com.evnofen.indore.ui.ride

/**
 * Oblique strategies for athletes.
 * Intentionally vague. Intentionally motivating. Not meant to be deep.
 */
object CongratsMessages {

    /**
     * The index depends on list order and size, so adding, removing or reordering entries changes
     * which message an existing ride id maps to.
     */
    val all: List<String> = listOf(
        "You went nowhere. Beautifully.",
        "The bike didn't move, but something did.",
        "Distance traveled: zero. Worth it? Absolutely.",
        "You just mass-started a race against yourself and won.",
        "Sisyphus had his boulder. You have your flywheel.",
        "That's another one the odometer will never know about.",
        "You showed up. The bike was already here.",
        "All that effort and you're still in the same room.",
        "Your neighbors have no idea what just happened.",
        "Same spot, different you.",
        "The road to nowhere never looked so good.",
        "You've been going nowhere for a while now. Keep it up.",
        "Another ride. Another zero on the GPS.",
        "The hamster understands.",
        "Some people climb mountains. You climb watts.",
        "Still here. Still sweating. Still worth it.",
        "Your trainer asked me to tell you: well done.",
        "Kilometers ridden: technically zero. But we both know better.",
    )

    /**
     * Kotlin's % keeps the dividend's sign, so a negative seed (common from hashCode) gives a
     * negative remainder; adding the size and reducing again yields 0..size-1, e.g. seed -5 with
     * 18 entries: -5, then 13, then 13.
     */
    fun forSeed(seed: Long): String = all[(((seed % all.size) + all.size) % all.size).toInt()]

    /**
     * Stable per-ride pick. Same ride id always yields the same message.
     */
    fun forRideId(rideId: String): String = forSeed(rideId.hashCode().toLong())
}
