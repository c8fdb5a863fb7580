/*
 * Gates the app's navigation on sign-in and onboarding state, then hosts every screen in one
 * NavHost. Login, profile, hydration and first-fetch flows are collected and turned into a root
 * route; while that route is null only a backdrop is drawn. After that, the NavHost starts at the
 * first known route, and a closing effect moves the back stack whenever the route changes later.
 * Ride starts go through a shared launchRide lambda handed to RideStartScaffold, whose launch
 * function is passed to the home and session screens.
 */
package com.evnofen.indore.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evnofen.indore.AppGraph
import com.evnofen.indore.core.wire.ProfileUpdateRequest
import com.evnofen.indore.net.AuthCallback
import com.evnofen.indore.service.RideForegroundService
import com.evnofen.indore.service.RideSetup
import com.evnofen.indore.service.SessionToRide
import com.evnofen.indore.ui.qa.QaConsoleRoute
import com.evnofen.indore.ui.ride.RideRoute
import com.evnofen.indore.ui.ride.RideStartScaffold
import com.evnofen.indore.ui.sessions.SessionCreateScreen
import com.evnofen.indore.ui.shell.HomePager
import com.evnofen.indore.ui.shell.LoginScreen
import com.evnofen.indore.ui.shell.OnboardingCallbacks
import com.evnofen.indore.ui.shell.OnboardingScreen
import com.evnofen.indore.ui.theme.IndoreBackground
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/**
 * App entry composable: picks the root route from the auth and onboarding
 * state and hosts the navigation graph.
 */
@Composable
fun IndoreRoot(graph: AppGraph) {
    // collectAsState without an initial value reads the StateFlow's current value, so login state
    // is known on the first frame.
    val isLoggedIn by graph.authManager.isLoggedIn.collectAsState()
    // Null until the profile flow emits, which onboardingFlagForRouting receives as a null
    // completion flag.
    val profile by graph.profileRepository.profile.collectAsState(initial = null)
    val riderProfileHydrated by graph.settings.riderProfileHydrated.collectAsState(initial = false)
    val firstFetchResolved by graph.profileRepository.firstFetchResolved.collectAsState()

    val isOnboarded = onboardingFlagForRouting(
        profile?.onboardingCompleted,
        riderProfileHydrated,
        firstFetchResolved,
    )
    // A null result means the root cannot be chosen yet and triggers the backdrop branch below.
    val currentRoute = rootRoute(isLoggedIn, isOnboarded)

    // Keyed on isLoggedIn, so it runs again each time login flips, but it fetches only when signed
    // in; runCatching keeps a failed fetch from ending the effect.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) runCatching { graph.profileRepository.fetch() }
    }

    // Returning here means the nav controller and saved start route below are only created once a
    // route is known.
    if (currentRoute == null) {
        // Onboarding state not known yet: paint a plain backdrop instead of
        // briefly flashing a screen.
        Box(Modifier.fillMaxSize().background(IndoreBackground))
        return
    }

    val navController = rememberNavController()
    // Saves the first non-null route, so later route changes never alter startDestination; the
    // effect at the end handles them instead.
    val startRoute = rememberSaveable { currentRoute }

    // Strava connect callbacks as a stream of "connected" flags for the
    // onboarding and home screens.
    val stravaEvents = remember(graph) {
        // Remembered per graph so the same filtered flow is passed on each recomposition rather
        // than a new one.
        graph.authCallbacks
            .filterIsInstance<AuthCallback.StravaConnect>()
            .map { it.connected }
    }

    // Remembered per graph so the callbacks object stays the same; each profile callback fills one
    // positional ProfileUpdateRequest field and leaves the earlier ones null.
    val cbs = remember(graph) {
        OnboardingCallbacks(
            { value -> graph.profileRepository.update(ProfileUpdateRequest(null, null, null, value)) },
            { value -> graph.profileRepository.update(ProfileUpdateRequest(value)) },
            { value -> graph.profileRepository.update(ProfileUpdateRequest(null, value)) },
            { graph.stravaRepository.buildStravaConnectUrl() },
            { graph.stravaRepository.status().connected },
            { graph.deviceCoordinator.startScanning() },
            {
                // Sends a request whose ninth positional argument is true and whose other eight
                // are null.
                graph.profileRepository.update(
                    ProfileUpdateRequest(null, null, null, null, null, null, null, null, true)
                )
            },
        )
    }

    // Shared ride start: start the controller, bring up the foreground
    // service and open the ride screen.
    val context = LocalContext.current
    // Built anew on each recomposition and captures the current context and navController; it
    // starts the controller, then the service, then opens RIDE.
    val launchRide: (RideSetup) -> Unit = { setup ->
        graph.rideController.startRide(setup)
        RideForegroundService.start(context)
        navController.navigate(Routes.RIDE)
    }

    // launchRide goes in as onProceed; the content lambda receives launch, which the home and
    // session screens use to start rides.
    RideStartScaffold(graph = graph, onProceed = launchRide) { launch ->
        // Starts a ride that follows the given session.
        val onRideSession: (SessionToRide) -> Unit = { session ->
            launch(RideSetup(session = session))
        }

        NavHost(
            navController = navController,
            startDestination = startRoute,
        ) {
            composable(Routes.LOGIN) {
                // Remembered as a suspend lambda so LoginScreen gets the same function each
                // recomposition.
                val buildUrl = remember<suspend () -> String>(graph) { { graph.authManager.buildGoogleAuthUrl() } }
                LoginScreen(buildGoogleAuthUrl = buildUrl)
            }

            composable(Routes.ONBOARDING) {
                OnboardingScreen(
                    profile = profile,
                    callbacks = cbs,
                    stravaEvents = stravaEvents,
                    coordinator = graph.deviceCoordinator,
                )
            }

            composable(Routes.HOME) {
                // Open the ride screen whenever the controller phase has a
                // pending summary to present.
                val phase by graph.rideController.phase.collectAsState()
                // Keyed on phase, so RIDE is pushed once per phase change that calls for a
                // summary, not on every recomposition.
                LaunchedEffect(phase) {
                    if (shouldPresentPendingSummary(phase)) {
                        navController.navigate(Routes.RIDE)
                    }
                }

                HomePager(
                    graph = graph,
                    stravaEvents = stravaEvents,
                    onOpenCreate = {
                        navController.navigate(Routes.SESSION_CREATE)
                    },
                    onOpenRideDetail = { rideId ->
                        navController.navigate(Routes.rideDetail(rideId))
                    },
                    onOpenQa = { navController.navigate(Routes.QA) },
                    onRideSession = onRideSession,
                    onStartBaseRide = launch,
                    onSignOut = { graph.authManager.logout() },
                )
            }
            composable(Routes.RIDE) {
                RideRoute(
                    graph = graph,
                    onExitHome = {
                        // Pop back to Home. If Home isn't on the stack,
                        // navigate there and clear the stack.
                        if (!navController.popBackStack(Routes.HOME, inclusive = false)) {
                            navController.navigate(Routes.HOME) {
                                // popUpTo(0) with inclusive removes every entry, leaving HOME as
                                // the only destination.
                                popUpTo(0) { inclusive = true }
                            }
                        }
                    },
                )
            }

            composable(
                route = Routes.RIDE_DETAIL_PATTERN,
                arguments = listOf(navArgument(Routes.RIDE_DETAIL_ARG) { type = NavType.StringType }),
            ) { entry ->
                val rideId = entry.arguments?.getString(Routes.RIDE_DETAIL_ARG) ?: ""
                // rideId becomes an empty string if the argument is missing.
                com.evnofen.indore.ui.ride.RideDetailRoute(
                    graph = graph,
                    rideId = rideId,
                    onBack = { navController.popBackStack() },
                )
            }

            // Both dismissing and starting a ride pop this entry off the stack.
            composable(Routes.SESSION_CREATE) {
                SessionCreateScreen(
                    repo = graph.workoutRepository,
                    profileFlow = graph.profileRepository.profile,
                    onDismiss = { navController.popBackStack() },
                    onRideSession = { session ->
                        onRideSession(session)
                        navController.popBackStack()
                    },
                )
            }

            composable(Routes.QA) {
                QaConsoleRoute(graph = graph)
            }
        }

        // Reconcile NavHost with the gate whenever the route changes. The
        // back stack is replaced when the user sits on a root screen (or on
        // no destination yet), or when the gate asks for sign-in; deeper
        // screens are otherwise left alone.
        LaunchedEffect(currentRoute) {
            // Null before the NavHost has set its graph.
            val current = navController.currentDestination?.route
            // Already on the gated route, for example right after startup, when startRoute matches
            // it.
            if (currentRoute == current) return@LaunchedEffect

            val rootRoutes = setOf(Routes.LOGIN, Routes.ONBOARDING, Routes.HOME)
            val isOnRoot = current == null || current in rootRoutes

            // Example: signing out while on a ride detail turns the route into LOGIN, which
            // replaces the whole stack. If the route turns into HOME while QA is shown, nothing
            // happens and QA stays open. launchSingleTop stops a second copy of the target being
            // pushed.
            if (currentRoute == Routes.LOGIN || isOnRoot) {
                navController.navigate(currentRoute) {
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}
