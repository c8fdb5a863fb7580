package com.evnofen.indore.ui.nav

/**
 * Stable route names. Kept in one place so screens never hardcode strings.
 */
object Routes {
    const val LOGIN = "login"
    const val ONBOARDING = "onboarding"
    const val HOME = "home"
    const val RIDE = "ride"
    const val SESSION_CREATE = "sessionCreate"
    const val QA = "qa"

    // Parameterised ride-detail route.
    const val RIDE_DETAIL_ARG = "rideId"
    const val RIDE_DETAIL_PATTERN = "rideDetail/{$RIDE_DETAIL_ARG}"

    /**
     * Must keep the "rideDetail/" prefix of RIDE_DETAIL_PATTERN; rideDetail("42") gives
     * "rideDetail/42", which matches with rideId = "42".
     */
    fun rideDetail(rideId: String) = "rideDetail/$rideId"
}
