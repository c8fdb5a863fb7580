package com.evnofen.indore

import android.content.Context
import androidx.room.Room
import com.evnofen.indore.ble.DeviceStack
import com.evnofen.indore.ble.PowerMatch
import com.evnofen.indore.ble.sim.QAAction
import com.evnofen.indore.ble.sim.QAActionBus
import com.evnofen.indore.ble.sim.Scenario
import com.evnofen.indore.ble.sim.ScenarioContext
import com.evnofen.indore.ble.sim.ScenarioRunner
import com.evnofen.indore.ble.sim.Scenarios
import com.evnofen.indore.ble.sim.SimDeviceCoordinator
import com.evnofen.indore.core.clock.AndroidMonotonicClock
import com.evnofen.indore.core.clock.RideClock
import com.evnofen.indore.core.data.IndoreDatabase
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.model.HRResistanceLevel
import com.evnofen.indore.core.model.RideModeState
import com.evnofen.indore.data.ActiveRideRepository
import com.evnofen.indore.data.CreditsRepository
import com.evnofen.indore.data.ProfileRepository
import com.evnofen.indore.data.RideRepository
import com.evnofen.indore.data.SettingsStore
import com.evnofen.indore.data.StravaRepository
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.engine.HRBandCoach
import com.evnofen.indore.engine.IntervalEngineImpl
import com.evnofen.indore.net.ApiClient
import com.evnofen.indore.net.ApiConfig
import com.evnofen.indore.net.AuthCallback
import com.evnofen.indore.net.AuthManager
import com.evnofen.indore.net.DebugLogClient
import com.evnofen.indore.net.KeystoreTokenStore
import com.evnofen.indore.recording.ApiRideHistoryApi
import com.evnofen.indore.recording.RideHistoryRestorer
import com.evnofen.indore.recording.RideRecorder
import com.evnofen.indore.recording.RideUploadManager
import com.evnofen.indore.recording.RideUploader
import com.evnofen.indore.relay.RelayClient
import com.evnofen.indore.relay.RelayLog
import com.evnofen.indore.relay.RelayTransport
import com.evnofen.indore.service.ActiveRideAdapter
import com.evnofen.indore.service.PendingSessionAdapter
import com.evnofen.indore.service.ProfilePortAdapter
import com.evnofen.indore.service.RideDebugLogAdapter
import com.evnofen.indore.service.RideForegroundService
import com.evnofen.indore.service.RideRecorderAdapter
import com.evnofen.indore.service.RideSessionController
import com.evnofen.indore.service.RideSetup
import com.evnofen.indore.service.SessionToRide
import com.evnofen.indore.service.TokenRefresher
import com.evnofen.indore.ui.settings.UpdateCheck
import java.io.File
import java.time.Instant
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Manual dependency-injection root. The in-progress-ride lifecycle lives in [rideController].
 *
 * The [version] string is passed to [AuthManager] and [ApiClient].
 */
class AppGraph(context: Context) {

    private val appContext: Context = context.applicationContext

    private val version: String = ApiConfig.versionName(appContext)
    /**
     * One client is shared by auth, API calls and the update check, so they share its connection
     * pool.
     */
    private val http: OkHttpClient = OkHttpClient()

    val settings: SettingsStore = SettingsStore(appContext.settingsDataStore)
    private val tokenStore: KeystoreTokenStore = KeystoreTokenStore(appContext)
    /**
     * The base URL is passed as a reference rather than a value, so it can be read when used
     * instead of being fixed at construction.
     */
    val authManager: AuthManager = AuthManager(
        store = tokenStore,
        http = http,
        baseUrl = settings::apiBaseUrl,
        clientVersion = version,
    )
    val api: ApiClient = ApiClient(
        http = http,
        baseUrl = settings::apiBaseUrl,
        clientVersion = version,
        auth = authManager,
    )

    // Thin telemetry pipe. Breadcrumbs only; best-effort uploads.
    // Also attached to [authManager] and installed as the crash handler.
    val debugLog: DebugLogClient = DebugLogClient(
        api,
        crashFile = File(appContext.filesDir, CRASH_FILE_NAME),
    ).also {
        // Assigned after construction because DebugLogClient needs api, and api needs authManager,
        // so debugLog cannot be a constructor argument of AuthManager.
        authManager.debugLog = it
        it.installCrashHandler()
    }

    /** App-scoped coroutine scope for repositories that need one. */
    private val appGraphScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Rider profile repository. */
    val profileRepository: ProfileRepository = ProfileRepository(api, settings)

    /** Strava connect state. */
    val stravaRepository: StravaRepository = StravaRepository(api)

    /** Credits / paywall flow — needs [settings] as well as [api]. */
    val creditsRepository: CreditsRepository = CreditsRepository(api, settings)

    // ---- Recording (see com.evnofen.indore.recording) ----

    /** Room store. */
    val database: IndoreDatabase = Room.databaseBuilder(
        appContext, IndoreDatabase::class.java, "indore.db",
    ).build()

    /** Workout catalog fetcher backed by the local workout table. */
    val workoutRepository: WorkoutRepository = WorkoutRepository(api, database.workoutDao())

    /** Ride API access. */
    val rideRepository: RideRepository = RideRepository(api)

    /** Upload queue over the local ride table. */
    val rideUploadManager: RideUploadManager = RideUploadManager(
        dao = database.rideDao(),
        client = RideUploader(api),
    )

    /**
     * Per-ride recorder: persists rides locally and hands them to [rideUploadManager]. Shared by
     * the ride pipeline ([rideController]).
     */
    val rideRecorder: RideRecorder = RideRecorder(
        dao = database.rideDao(),
        uploadManager = rideUploadManager,
    )

    /** Restores ride history from the server into the local ride table. */
    val rideHistoryRestorer: RideHistoryRestorer = RideHistoryRestorer(
        dao = database.rideDao(),
        api = ApiRideHistoryApi(api),
    )

    val activeRideRepository: ActiveRideRepository = ActiveRideRepository(api)

    /**
     * Deletes a ride in Room and, where the server has it, on the server first, so the next
     * [rideHistoryRestorer] run doesn't bring it back. The server's ride has the same id (a
     * restored ride) or, for a ride uploaded from this phone, the same start second (±1), as the
     * restorer matches them. Without the server (never uploaded, unreachable) only Room's row goes.
     * It runs on the app scope, so leaving the screen that asked for it doesn't cancel it.
     */
    fun deleteRide(rideId: String): Job = appGraphScope.launch {
        val dao = database.rideDao()
        dao.getRide(rideId)?.let { ride ->
            val second = ride.startedAtEpochMs / 1000
            runCatching {
                rideRepository.list().firstOrNull { item ->
                    item.id == ride.id ||
                        runCatching { Instant.parse(item.startedAt).epochSecond - second in -1..1 }.getOrDefault(false)
                }?.let { rideRepository.deleteServerRide(it.id) }
            }
        }
        dao.deleteRide(rideId)
    }

    // ---- Live-ride engine + BLE coordinator (see [com.evnofen.indore.ble]) ----

    /**
     * Multi-device registry. In sim mode this is the sim coordinator; otherwise the real one.
     * The mode is read once, synchronously, at construction.
     */
    val simModeActive: Boolean = runBlocking { settings.simModeEnabled(default = false) }
    /**
     * Sim mode was read once via runBlocking, which blocks the constructing thread until the
     * setting is read. Toggling the setting later does not swap the coordinator; only a new
     * AppGraph picks it up.
     */
    val deviceCoordinator: DeviceCoordinator =
        DeviceStack.create(appContext, appGraphScope, simMode = simModeActive)

    // Single dedicated thread for the ride pipeline, so ride work is single-threaded.
    private val rideDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "indore-ride") }
            .asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed ride coroutine from cancelling its siblings or the scope.
     */
    private val rideScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + rideDispatcher)

    /**
     * Relay work gets its own IO-backed scope so blocking network calls stay off the single ride
     * thread.
     */
    private val relayScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The same engine instance is driven by rideController, by ScenarioContext and directly by
     * dispatchQaAction, so all three see one ride state.
     */
    val rideEngine: IntervalEngineImpl = IntervalEngineImpl()
    private val rideClock: RideClock = RideClock(AndroidMonotonicClock)
    /**
     * Shares the monotonic clock with rideClock, so their timestamps are comparable.
     */
    private val powerMatch: PowerMatch = PowerMatch(AndroidMonotonicClock)
    private val rideModeState: RideModeState = RideModeState()
    private val hrResistance: HRResistanceLevel = HRResistanceLevel()
    private val hrCoach: HRBandCoach = HRBandCoach()
    private val relay: RelayClient = RelayClient(
        transport = RelayTransport.apiTransport(api),
        scope = relayScope,
        log = RelayLog { message, fields -> debugLog.warn("relay", message, fields) },
    )

    /** The per-ride state machine. */
    val rideController: RideSessionController = RideSessionController(
        engine = rideEngine,
        clock = rideClock,
        coordinator = deviceCoordinator,
        powerMatch = powerMatch,
        modeState = rideModeState,
        hrResistance = hrResistance,
        hrCoach = hrCoach,
        relay = relay,
        recorder = RideRecorderAdapter(rideRecorder),
        activeRide = ActiveRideAdapter(activeRideRepository),
        pendingSession = PendingSessionAdapter(workoutRepository),
        profile = ProfilePortAdapter(profileRepository),
        tokenRefresher = TokenRefresher { authManager.refreshTokenIfExpiringSoon() },
        debugLog = RideDebugLogAdapter(debugLog),
        scope = rideScope,
    ).also { RideForegroundService.controller = it }

    // ---- QA scenario harness — sim mode only. ----
    // [scenarioRunner] is non-null only when sim mode is on AND the coordinator is the sim one.
    val qaActionBus: QAActionBus? = if (simModeActive) QAActionBus() else null
    /**
     * The safe cast yields null for a non-sim coordinator, so scenarioRunner can be null even
     * while qaActionBus is not.
     */
    val scenarioRunner: ScenarioRunner? = if (qaActionBus != null) {
        (deviceCoordinator as? SimDeviceCoordinator)?.let { sim ->
            ScenarioRunner(
                ScenarioContext(
                    engine = rideEngine,
                    trainerControl = sim.trainerControl,
                    simTrainer = sim.trainer,
                    simPowerMeter = sim.powerMeter,
                    simHeartRate = sim.heartRate,
                    dispatch = { qaActionBus.dispatch(it) },
                )
            )
        }
    } else null
    /**
     * Empty outside sim mode, matching the null QA bus and scenario runner.
     */
    val scenarioLibrary: List<Scenario> = if (simModeActive) Scenarios.library() else emptyList()

    /** Forwards every action on [qaActionBus] into the ride pipeline; no-op outside sim mode. */
    fun startQaActionCollector() {
        val bus = qaActionBus ?: return
        // Collection runs on rideScope, so QA actions reach rideController and rideEngine on the
        // same single "indore-ride" thread as the rest of the ride pipeline. Each call to this
        // method launches another collector.
        rideScope.launch {
            bus.actions.collect { dispatchQaAction(it) }
        }
    }

    private fun dispatchQaAction(action: QAAction) {
        when (action) {
            is QAAction.StartBaseRide ->
                rideController.startRide(RideSetup(powerZone = action.zone.zone))
            is QAAction.StartHRBaseRide ->
                rideController.startRide(RideSetup(true, true, absoluteBpm = action.hrMax))
            is QAAction.StartSession ->
                rideController.startRide(
                    RideSetup(session = SessionToRide(null, "QA session", action.intervals))
                )
            QAAction.StopRide -> rideController.stop()
            QAAction.PauseRide -> rideController.pause()
            QAAction.ResumeRide -> rideController.resume()
            QAAction.SkipInterval -> rideController.skip()
            is QAAction.ApplyManualOffset -> rideEngine.applyManualOffset(action.deltaWatts)
            QAAction.ResetManualOffset -> rideEngine.resetManualOffset()
            is QAAction.AppendCooldownAndStop -> rideEngine.appendCooldownAndStop(action.minutes)
            is QAAction.SeekToElapsed -> rideController.qaSeek(action.seconds)
        }
    }

    // ---- Auth-deeplink → UI handoff ----

    private val _authCallbacks = MutableSharedFlow<AuthCallback>(extraBufferCapacity = 4)

    /** Hot stream of parsed [AuthCallback]s. */
    val authCallbacks: SharedFlow<AuthCallback> = _authCallbacks.asSharedFlow()

    /**
     * Feed a raw auth deep-link URI: parse it, apply a login result via
     * [AuthManager.handleLoginCallback], and emit it on [authCallbacks].
     */
    fun onAuthCallback(uri: String) {
        val callback = AuthCallback.parse(uri)
        if (callback is AuthCallback.Login) authManager.handleLoginCallback(callback)
        // The login result is applied before this emit, so it takes effect even if the emit drops
        // the callback. With no replay and a buffer of 4, tryEmit keeps nothing when there are no
        // collectors, and returns false and drops the callback when a slow collector has filled
        // the buffer.
        _authCallbacks.tryEmit(callback)
    }

    /**
     * Fetch the latest Android release. The response body, or `null` on any request failure or
     * unsuccessful response, is handed to [UpdateCheck.parse].
     */
    internal suspend fun checkAndroidUpdate(): UpdateCheck.Release? = withContext(Dispatchers.IO) {
        // execute() blocks, hence the IO dispatcher. Any thrown exception becomes a null body, use
        // closes the response, and a non-2xx status also yields null.
        val body = runCatching {
            http.newCall(
                Request.Builder()
                    .url(settings.apiBaseUrl() + "/api/v1/android-releases/latest.json")
                    .get()
                    .build()
            ).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        }.getOrNull()
        // Receives null both when the request failed and when the status was unsuccessful; the two
        // cases are not distinguished.
        UpdateCheck.parse(body)
    }

    companion object {
        /**
         * Resolved under filesDir when the crash handler is installed.
         */
        const val CRASH_FILE_NAME = "crash-log.json"
    }
}
