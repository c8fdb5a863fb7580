/*
 * Sends the engine's target updates to the trainer. In HR mode the target is ignored and the
 * stored HR resistance level is sent. Otherwise watts, passed through `powerMatchAdjust`, take
 * priority over a percentage.
 */
package com.evnofen.indore.engine

import com.evnofen.indore.core.device.FtmsControl
import com.evnofen.indore.core.device.TrainerControl
import com.evnofen.indore.core.model.HRResistanceLevel
import com.evnofen.indore.core.model.RideModeState

class TrainerTargetRouter(
    private val modeState: RideModeState,
    private val hrResistance: HRResistanceLevel,
    private val trainerControl: TrainerControl,
    private val powerMatchAdjust: (Int) -> Int = { it },
) {
    fun onTargetUpdate(pct: Double?, watts: Int?) {
        if (modeState.isHR) {
            trainerControl.setResistanceLevel(hrResistance.ftmsLevel)
            return
        }
        when {
            watts != null -> trainerControl.setTargetPower(powerMatchAdjust(watts))
            // Half the percentage becomes the level, clamped to the ceiling: 60 gives 30.
            pct != null -> trainerControl.setResistanceLevel((pct * 0.5).coerceIn(0.0, FtmsControl.RESISTANCE_LEVEL_CEILING))
        }
    }

    fun nudgeHrResistance(harder: Boolean) {
        // The nudged level is sent straight away, in any mode.
        hrResistance.nudge(if (harder) HRResistanceLevel.NUDGE_STEP else -HRResistanceLevel.NUDGE_STEP)
        trainerControl.setResistanceLevel(hrResistance.ftmsLevel)
    }
}
