package com.evnofen.indore.ui.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.data.CreditsRepository
import com.evnofen.indore.data.ProfileRepository
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.data.StravaRepository
import kotlinx.coroutines.flow.Flow

// Restart lambda that recomposes SettingsScreen with the captured arguments.
class SettingsScreenLambda3(
    val profileRepository: ProfileRepository,
    val stravaRepository: StravaRepository,
    val creditsRepository: CreditsRepository,
    val settingsStore: SettingsStore,
    val deviceCoordinator: DeviceCoordinator,
    val connState: Flow<Boolean>,
    val garminConnected: Boolean,
    val locationPerm: Boolean,
    val onPair: () -> Boolean,
    val onEnableSpeed: () -> Boolean,
    val onRefreshWorkouts: (Boolean) -> Unit,
    val onRequestLocation: (Boolean) -> Unit,
    val modifier: Modifier,
    val `$changed`: Int,
    val `$changed1`: Int,
    val `$changed2`: Int
) : Function2<@ParameterName(name = "\$composer") Composer, @ParameterName(name = "\$changed") Int, Any?> {
  /**
   * p0 is the composer to run in; p1 is ignored because the captured flags are replayed instead.
   */
  public override operator fun invoke(p0: Composer, p1: Int): Any? {
    // Setting bit 0 of the first flags word makes SettingsScreen run again instead of skipping;
    // $changed2 goes through unchanged.
    SettingsScreen(
        profileRepository,
        stravaRepository,
        creditsRepository,
        settingsStore,
        deviceCoordinator,
        connState,
        garminConnected,
        locationPerm,
        onPair,
        onEnableSpeed,
        onRefreshWorkouts,
        onRequestLocation,
        modifier,
        p0,
        updateChangedFlags(`$changed` or 1),
        updateChangedFlags(`$changed1`),
        `$changed2`
    )
    // Unit satisfies the Any? return type of Function2.
    return Unit
  }
}
