/*
 * Declares optional function-typed hooks that an engine holds; each is a nullable var, so a
 * listener is attached, replaced or cleared by assignment.
 */
package com.evnofen.indore.core.engine

import com.evnofen.indore.core.model.Interval

interface RideEngineCallbacks {
    var onIntervalChange: ((currentInterval: Interval, index: Int, intervalElapsed: Double) -> Unit)?
    var onCountdown: ((secondsRemaining: Int, nextInterval: Interval?) -> Unit)?
    var onTargetUpdate: ((targetPct: Double?, targetWatts: Int?) -> Unit)?
    var onSessionComplete: (() -> Unit)?
    var onPlanUpdate: (() -> Unit)?
}
