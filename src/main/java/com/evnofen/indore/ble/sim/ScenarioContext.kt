package com.evnofen.indore.ble.sim

import com.evnofen.indore.ble.TrainerControlImpl
import com.evnofen.indore.core.engine.RideEngine
import java.util.LinkedHashMap

/**
 * Runtime state for a scenario run: the live [RideEngine], the trainer control and the
 * simulator feed instances.
 *
 * `observations` is a plain mutable map; `LinkedHashMap` keeps insertion order.
 */
class ScenarioContext(
    val engine: RideEngine,
    val trainerControl: TrainerControlImpl,
    val simTrainer: SimTrainerFeed,
    val simPowerMeter: SimPowerMeterFeed,
    val simHeartRate: SimHeartRateFeed,
    /** Dispatches a [QAAction]. */
    val dispatch: (QAAction) -> Unit,
) {
    /**
     * Not synchronized. Iteration follows first insertion, and overwriting an existing key keeps
     * its position.
     */
    val observations: MutableMap<String, Any?> = LinkedHashMap()
}
