package com.evnofen.indore.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each true emission writes the shared MutableState, so readers pick up the connection.
 */
private class StravaConnectedCollector(
  private val stravaConnected: MutableState<Boolean>,
) : FlowCollector<Boolean> {
  public override suspend fun emit(value: Boolean) {
    // Only a connected signal is applied; false never resets the state here.
    if (value) {
      stravaConnected.value = true
    }
  }
}
