/*
 * Wraps one Preferences DataStore as typed app settings. Each read is a Flow that maps the latest
 * snapshot to a value, with a default when the key is absent; each write goes through
 * DataStore.edit, whose block is applied as one atomic transaction. Profile fields arrive together
 * from a server ProfileResponse through updateFromProfile, workout settings each have their own
 * setter, and saved devices live as one JSON string that editDevices decodes, transforms and
 * re-encodes inside a single edit. The names in Keys are the stored identifiers, so renaming one
 * leaves data already on disk unread under the new name.
 */
package com.evnofen.indore.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.evnofen.indore.core.device.SavedDevice
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.core.wire.ProfileResponse
import com.evnofen.indore.core.wire.wireJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The on-device preference store: profile mirror, workout settings, saved devices, onboarding
 * flags, API base URL override and simulation mode, all kept in one flat preferences file.
 */
class SettingsStore(private val dataStore: DataStore<Preferences>) {

    // MARK: - Profile / onboarding / credits

    /** The locally mirrored rider profile, with defaults for values that were never stored. */
    val riderProfile: Flow<RiderProfile> = dataStore.data.map { prefs ->
        RiderProfile(
            ftp = prefs[Keys.ftp],
            fthr = prefs[Keys.fthr],
            weightKg = prefs[Keys.weightKg],
            displayName = prefs[Keys.displayName],
            resistanceIncrement = prefs[Keys.resistanceIncrement] ?: 5,
            ergLeadTime = prefs[Keys.ergLeadTime] ?: 3,
            onboardingCompleted = prefs[Keys.onboardingCompleted] ?: false,
            entitlements = prefs[Keys.entitlements] ?: emptySet(),
            spendableCredits = prefs[Keys.spendableCredits] ?: 0,
            shareableCredits = prefs[Keys.shareableCredits] ?: 0,
            uncelebratedClaims = prefs[Keys.uncelebratedClaims] ?: 0,
            subscriptionActive = prefs[Keys.subscriptionActive] ?: false,
            subscriptionExpiresAt = prefs[Keys.subscriptionExpiresAt],
            canRide = prefs[Keys.canRide] ?: true,
        )
    }

    /**
     * Takes the first emitted snapshot of riderProfile, so it returns the currently stored values
     * with defaults applied; it suspends until the DataStore has loaded its file.
     */
    suspend fun currentProfile(): RiderProfile = riderProfile.first()

    /**
     * Whether a profile has been stored yet, signalled by the presence of the onboarding flag
     * that [updateFromProfile] always writes.
     */
    val riderProfileHydrated: Flow<Boolean> = dataStore.data.map { prefs ->
        prefs.contains(Keys.onboardingCompleted)
    }

    // MARK: - Workout settings

    val rideZone: Flow<Int> = prefs(Keys.rideZone, default = 2)
    /**
     * Defaults here are applied on read and never written, so changing one changes what every user
     * who never set that value sees.
     */
    val useAbsoluteWatts: Flow<Boolean> = prefs(Keys.useAbsoluteWatts, default = false)
    val absoluteWatts: Flow<Int> = prefs(Keys.absoluteWatts, default = 180)
    val useHRMode: Flow<Boolean> = prefs(Keys.useHRMode, default = false)
    val absoluteBpm: Flow<Int> = prefs(Keys.absoluteBpm, default = 150)
    val hrRideZone: Flow<Int> = prefs(Keys.hrRideZone, default = 2)
    val warmupMinutes: Flow<Int> = prefs(Keys.warmupMinutes, default = 3)
    val cooldownMinutes: Flow<Int> = prefs(Keys.cooldownMinutes, default = 3)
    val powermatchEnabled: Flow<Boolean> = prefs(Keys.powermatchEnabled, default = false)
    val intervalCountsUp: Flow<Boolean> = prefs(Keys.intervalCountsUp, default = false)

    // MARK: - Haptics & telemetry

    val hapticsEnabled: Flow<Boolean> = prefs(Keys.hapticsEnabled, default = true)

    /**
     * updateFromProfile also writes this key and hapticsEnabled, so a profile refresh replaces
     * whatever was stored locally.
     */
    val telemetryEnabled: Flow<Boolean> = prefs(Keys.telemetryEnabled, default = true)

    // MARK: - Saved BLE devices

    /**
     * Persisted as one JSON-encoded [SavedDevice] array under a single key; an unreadable value
     * yields an empty list.
     */
    val savedDevices: Flow<List<SavedDevice>> = dataStore.data.map { prefs ->
        prefs[Keys.savedDevices]?.let {
            // Both malformed JSON and an unknown deviceType name throw inside runCatching, so one
            // bad record yields an empty list rather than skipping just that entry.
            runCatching { wireJson.decodeFromString<List<SavedDeviceDto>>(it).map(SavedDeviceDto::toModel) }.getOrDefault(emptyList())
        } ?: emptyList()
    }

    // MARK: - Onboarding prompts

    val notificationPermissionRequested: Flow<Boolean> = prefs(Keys.notificationPermissionRequested, default = false)
    /**
     * This flag and notificationPermissionRequested are only ever set to true here; nothing in
     * this class clears them.
     */
    val batteryInterstitialShown: Flow<Boolean> = prefs(Keys.batteryInterstitialShown, default = false)

    // MARK: - API base URL

    /** An optional override of the API base URL; `null` when none is stored. */
    val apiBaseUrlOverride: Flow<String?> = dataStore.data.map { it[Keys.apiBaseUrlOverride] }

    /** The effective base URL: the stored override, or the built-in default. */
    suspend fun apiBaseUrl(): String = apiBaseUrlOverride.first() ?: "https://api.fitness-backend.example"

    /**
     * Null removes the key rather than storing a value, so apiBaseUrlOverride emits null again and
     * apiBaseUrl returns to its built-in default.
     */
    suspend fun setApiBaseUrlOverride(url: String?) {
        dataStore.edit {
            if (url == null) {
                it.remove(Keys.apiBaseUrlOverride)
            } else {
                it[Keys.apiBaseUrlOverride] = url
            }
        }
    }

    // MARK: - Writes

    /** Mirrors a profile response into local state. */
    suspend fun updateFromProfile(profile: ProfileResponse) {
        // All fields are written in one edit, so collectors of riderProfile see either the old or
        // the new profile, never a mix of the two.
        dataStore.edit { prefs ->
            prefs.setOrRemove(Keys.ftp, profile.ftp)
            // Nullable server fields use setOrRemove, so a null in the response clears a
            // previously stored value instead of leaving it stale.
            prefs.setOrRemove(Keys.fthr, profile.fthr)
            prefs.setOrRemove(Keys.weightKg, profile.weightKg)
            prefs.setOrRemove(Keys.displayName, profile.displayName)
            prefs[Keys.resistanceIncrement] = profile.resistanceIncrement
            prefs[Keys.ergLeadTime] = profile.ergLeadTime
            prefs[Keys.hapticsEnabled] = profile.hapticsEnabled
            prefs[Keys.telemetryEnabled] = profile.telemetryEnabled
            // Always written, even when false; riderProfileHydrated treats the mere presence of
            // this key as proof that a profile was stored.
            prefs[Keys.onboardingCompleted] = profile.onboardingCompleted
            // The list becomes a string set, so duplicates and order are dropped.
            prefs[Keys.entitlements] = profile.entitlements.toSet()
            prefs[Keys.spendableCredits] = profile.spendableCredits
            prefs[Keys.shareableCredits] = profile.shareableCredits
            prefs[Keys.uncelebratedClaims] = profile.uncelebratedClaims
            prefs[Keys.subscriptionActive] = profile.subscriptionActive
            prefs.setOrRemove(Keys.subscriptionExpiresAt, profile.subscriptionExpiresAt)
            prefs[Keys.canRide] = profile.canRide
        }
    }

    /** Records a received credit: re-enables riding and adds one spendable credit. */
    suspend fun creditReceived() {
        // The read and the increment happen inside the same edit, so concurrent calls each count:
        // a stored 2 becomes 3, and an absent value becomes 1.
        dataStore.edit { prefs ->
            prefs[Keys.canRide] = true
            prefs[Keys.spendableCredits] = (prefs[Keys.spendableCredits] ?: 0) + 1
        }
    }

    /**
     * Each setter writes a single key in its own edit and returns once the change is persisted.
     */
    suspend fun setRideZone(value: Int) = setInt(Keys.rideZone, value)
    suspend fun setUseAbsoluteWatts(value: Boolean) = setBool(Keys.useAbsoluteWatts, value)
    suspend fun setAbsoluteWatts(value: Int) = setInt(Keys.absoluteWatts, value)
    suspend fun setUseHRMode(value: Boolean) = setBool(Keys.useHRMode, value)
    suspend fun setAbsoluteBpm(value: Int) = setInt(Keys.absoluteBpm, value)
    suspend fun setHrRideZone(value: Int) = setInt(Keys.hrRideZone, value)
    suspend fun setWarmupMinutes(value: Int) = setInt(Keys.warmupMinutes, value)
    suspend fun setCooldownMinutes(value: Int) = setInt(Keys.cooldownMinutes, value)
    suspend fun setPowermatchEnabled(value: Boolean) = setBool(Keys.powermatchEnabled, value)
    suspend fun setIntervalCountsUp(value: Boolean) = setBool(Keys.intervalCountsUp, value)

    /** Persists a device, replacing any prior record with the same [SavedDevice.address]. */
    suspend fun saveDevice(device: SavedDevice) = editDevices { devices ->
        devices.filterNot { it.address == device.address } + device
    }

    /** Removes the persisted device record with the given address. */
    suspend fun forgetDevice(address: String) = editDevices { devices ->
        devices.filterNot { it.address == address }
    }

    /**
     * Decoding, transforming and encoding inside one edit makes this read-modify-write atomic, so
     * concurrent saveDevice and forgetDevice calls do not overwrite each other's changes.
     */
    private suspend fun editDevices(transform: (List<SavedDevice>) -> List<SavedDevice>) {
        dataStore.edit { prefs ->
            val current = prefs[Keys.savedDevices]?.let {
                // If the stored string cannot be decoded it is treated as an empty list, and the
                // write below then replaces it with only the transformed result.
                runCatching { wireJson.decodeFromString<List<SavedDeviceDto>>(it).map(SavedDeviceDto::toModel) }.getOrDefault(emptyList())
            } ?: emptyList()
            // Saving a device whose address already exists removes the old record and appends the
            // new one, so the list is ordered by most recent save; forgetting an unknown address
            // rewrites the list unchanged.
            prefs[Keys.savedDevices] = wireJson.encodeToString(transform(current).map(SavedDeviceDto::from))
        }
    }

    /**
     * These take no argument because the prompts are only ever recorded as done.
     */
    suspend fun setNotificationPermissionRequested() = setBool(Keys.notificationPermissionRequested, true)
    suspend fun setBatteryInterstitialShown() = setBool(Keys.batteryInterstitialShown, true)

    // MARK: - Simulation mode

    /** Whether simulation mode is on, falling back to [defaultValue] when it was never set. */
    fun simModeEnabledFlow(defaultValue: Boolean): Flow<Boolean> =
        dataStore.data.map { it[Keys.simModeEnabled] ?: defaultValue }

    /** One-shot read of [simModeEnabledFlow], with [default] as its defaultValue. */
    suspend fun simModeEnabled(default: Boolean): Boolean = simModeEnabledFlow(default).first()

    /**
     * Once this key is written, the defaultValue passed to simModeEnabledFlow no longer has any
     * effect.
     */
    suspend fun setSimModeEnabled(value: Boolean) = setBool(Keys.simModeEnabled, value)

    // MARK: - Helpers

    private fun <T : Any> prefs(key: Preferences.Key<T>, default: T): Flow<T> =
        dataStore.data.map { it[key] ?: default }

    /**
     * Shared by the Int setters; setBool below does the same for Boolean keys.
     */
    private suspend fun setInt(key: Preferences.Key<Int>, value: Int) {
        dataStore.edit { it[key] = value }
    }

    private suspend fun setBool(key: Preferences.Key<Boolean>, value: Boolean) {
        dataStore.edit { it[key] = value }
    }

    /**
     * The key's type must match what was stored under its name, and readers and writers must use
     * the same key object or name to see each other's data.
     */
    object Keys {
        val ftp = PreferencesKeys.intKey("ftp")
        val fthr = PreferencesKeys.intKey("fthr")
        /**
         * Weight is the only double-typed key; the profile's other numeric fields are stored as
         * ints.
         */
        val weightKg = PreferencesKeys.doubleKey("weightKg")
        val displayName = PreferencesKeys.stringKey("displayName")
        val resistanceIncrement = PreferencesKeys.intKey("resistanceIncrement")
        val ergLeadTime = PreferencesKeys.intKey("ergLeadTime")
        val hapticsEnabled = PreferencesKeys.booleanKey("hapticsEnabled")
        val telemetryEnabled = PreferencesKeys.booleanKey("telemetryEnabled")
        val onboardingCompleted = PreferencesKeys.booleanKey("onboardingCompleted")
        val entitlements = PreferencesKeys.stringSetKey("entitlements")
        val spendableCredits = PreferencesKeys.intKey("spendableCredits")
        val shareableCredits = PreferencesKeys.intKey("shareableCredits")
        val uncelebratedClaims = PreferencesKeys.intKey("uncelebratedClaims")
        val subscriptionActive = PreferencesKeys.booleanKey("subscriptionActive")
        val subscriptionExpiresAt = PreferencesKeys.stringKey("subscriptionExpiresAt")
        val canRide = PreferencesKeys.booleanKey("canRide")
        val rideZone = PreferencesKeys.intKey("rideZone")
        val useAbsoluteWatts = PreferencesKeys.booleanKey("useAbsoluteWatts")
        val absoluteWatts = PreferencesKeys.intKey("absoluteWatts")
        val useHRMode = PreferencesKeys.booleanKey("useHRMode")
        val absoluteBpm = PreferencesKeys.intKey("absoluteBpm")
        val hrRideZone = PreferencesKeys.intKey("hrRideZone")
        val warmupMinutes = PreferencesKeys.intKey("warmupMinutes")
        val cooldownMinutes = PreferencesKeys.intKey("cooldownMinutes")
        val powermatchEnabled = PreferencesKeys.booleanKey("powermatchEnabled")
        val intervalCountsUp = PreferencesKeys.booleanKey("intervalCountsUp")
        /**
         * A list of objects has no Preferences type, so the devices are kept as one JSON string
         * and rewritten whole on every change.
         */
        val savedDevices = PreferencesKeys.stringKey("savedDevices")
        val notificationPermissionRequested = PreferencesKeys.booleanKey("notificationPermissionRequested")
        val batteryInterstitialShown = PreferencesKeys.booleanKey("batteryInterstitialShown")
        val apiBaseUrlOverride = PreferencesKeys.stringKey("apiBaseUrlOverride")
        val simModeEnabled = PreferencesKeys.booleanKey("simModeEnabled")
    }
}

/**
 * The names [SettingsStore.Keys] is written with, mapped onto the datastore library's typed key
 * functions.
 */
private object PreferencesKeys {
    /**
     * Thin wrappers that only rename the datastore key factory functions.
     */
    fun intKey(name: String) = intPreferencesKey(name)
    fun doubleKey(name: String) = doublePreferencesKey(name)
    fun stringKey(name: String) = stringPreferencesKey(name)
    fun booleanKey(name: String) = booleanPreferencesKey(name)
    fun stringSetKey(name: String) = stringSetPreferencesKey(name)
}

/**
 * Preferences cannot hold null, so null is mapped to removing the key; readers such as
 * riderProfile then see the value as absent and get null or their default.
 */
private fun <T : Any> MutablePreferences.setOrRemove(
    key: Preferences.Key<T>,
    value: T?,
) {
    if (value == null) remove(key) else set(key, value)
}
