package com.evnofen.indore.service

import com.evnofen.indore.engine.TrainerTargetRouter

/** Bridges engine target updates to [TrainerTargetRouter.onTargetUpdate]. */
internal class TargetUpdateFunction(
    private val router: TrainerTargetRouter,
) : (Double?, Int?) -> Unit {
    /**
     * Null pct or watts pass through unchanged to the router.
     */
    override fun invoke(pct: Double?, watts: Int?) = router.onTargetUpdate(pct, watts)
}
