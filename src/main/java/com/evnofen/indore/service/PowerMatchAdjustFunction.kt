package com.evnofen.indore.service

/** Passed to the router as the power-match adjustment; delegates to [RideSessionController.powerMatchAdjust]. */
internal class PowerMatchAdjustFunction(
    private val controller: RideSessionController,
) : (Int) -> Int {
    /**
     * Delegates on every call, so no adjusted value is cached here.
     */
    override fun invoke(actualPower: Int): Int = controller.powerMatchAdjust(actualPower)
}
