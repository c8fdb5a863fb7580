package com.evnofen.indore.service

import com.evnofen.indore.engine.TrainerTargetRouter

/** Bridges engine target updates to [TrainerTargetRouter.onTargetUpdate]. */
internal class TargetUpdateFunction(
    private val router: TrainerTargetRouter,
) : (Double?, Int?) -> Unit {
    /**
     * Null watts or rpm pass through unchanged to the router.
     */
    override fun invoke(watts: Double?, rpm: Int?) = router.onTargetUpdate(watts, rpm)
}
