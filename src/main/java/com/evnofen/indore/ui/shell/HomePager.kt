/*
 * Hosts the home screen as a horizontally swipeable pager with one page per HomePage entry,
 * opening on the base-ride page. Each page's screen is built from repositories and services held
 * by the shared AppGraph. Navigation, sign-out and ride-start actions are handed back to the
 * caller through the lambda parameters. Two small full-screen composables draw a page title or a
 * plain label on the app background.
 */
package com.evnofen.indore.ui.shell

import android.content.pm.ApplicationInfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.evnofen.indore.AppGraph
import com.evnofen.indore.service.RideSetup
import com.evnofen.indore.service.SessionToRide
import com.evnofen.indore.ui.history.HistoryScreen
import com.evnofen.indore.ui.ride.BaseRidePage
import com.evnofen.indore.ui.sessions.SessionsScreen
import com.evnofen.indore.ui.settings.SettingsScreen
import com.evnofen.indore.ui.theme.IndoreBackground
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreMuted

import kotlinx.coroutines.flow.Flow

@Composable
fun HomePager(
    graph: AppGraph,
    stravaEvents: Flow<Boolean>,
    onOpenCreate: () -> Unit,
    onOpenRideDetail: (String) -> Unit,
    onOpenQa: () -> Unit,
    onRideSession: (SessionToRide) -> Unit,
    onStartBaseRide: (RideSetup) -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Pager indices map straight onto HomePage.entries, so reordering the enum changes both the
    // swipe order and the start index that rememberPagerState takes from the BASE_RIDE ordinal.
    val pages = HomePage.entries
    val pagerState = rememberPagerState(initialPage = HomePage.BASE_RIDE.ordinal) {
        pages.size
    }
    val context = LocalContext.current
    // The flag is computed once and kept by remember. FLAG_DEBUGGABLE is set only for debuggable
    // builds, and the result decides whether the settings page shows its debug options.
    val isDebugBuild = remember {
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    // beyondViewportPageCount = 1 keeps one page on each side of the current page composed, so a
    // neighbouring screen is already built before a swipe reaches it.
    HorizontalPager(
        state = pagerState,
        modifier = modifier.fillMaxSize(),
        beyondViewportPageCount = 1,
    ) { page ->
        when (pages[page]) {
            HomePage.SETTINGS -> {
                SettingsScreen(
                    profileRepository = graph.profileRepository,
                    stravaRepository = graph.stravaRepository,
                    creditsRepository = graph.creditsRepository,
                    settings = graph.settings,
                    coordinator = graph.deviceCoordinator,
                    stravaEvents = stravaEvents,
                    showDebug = isDebugBuild,
                    onSignOut = onSignOut,
                    onOpenQa = onOpenQa,
                    onAppearRefresh = {
                        // Failures of either step are ignored; the profile is refreshed regardless.
                        runCatching { graph.rideUploadManager.retryPendingUploads() }
                        runCatching { graph.profileRepository.fetch() }
                    },
                    checkForUpdate = { graph.checkAndroidUpdate() },
                )
            }
            HomePage.HISTORY -> {
                // The DAO flow is obtained inside the page lambda without remember, so it is
                // requested again whenever this page recomposes.
                HistoryScreen(
                    ridesFlow = graph.database.rideDao().observeCompletedRides(),
                    onRestore = { graph.rideHistoryRestorer.restore() },
                    onOpenDetail = onOpenRideDetail,
                    onDelete = { rideId -> graph.deleteRide(rideId) },
                )
            }
            // This page receives the whole graph rather than single repositories, and it reports
            // the chosen RideSetup through onStartBaseRide.
            HomePage.BASE_RIDE -> BaseRidePage(
                graph = graph,
                onStart = onStartBaseRide,
            )
            HomePage.SESSIONS -> {
                SessionsScreen(
                    repo = graph.workoutRepository,
                    onOpenCreate = onOpenCreate,
                    onRideSession = onRideSession,
                )
            }
        }
    }
}

/**
 * Draws a large title near the top and the same title again, centred and in the muted data-label
 * style, on the app background.
 */
@Composable
private fun HomePagePlaceholder(page: HomePage) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(IndoreBackground)
            .padding(28.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both inner boxes are stacked in the outer Box. The 72.dp top padding adds to the outer
        // 28.dp padding, which pushes the big title down, while the second box fills the area to
        // centre its label.
        Box(modifier = Modifier.padding(top = 72.dp), contentAlignment = Alignment.TopStart) {
            ShellBigTitle(page.title)
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = page.title,
                style = IndoreType.dataLabel,
                color = indoreMuted,
            )
        }
    }
}

/**
 * The caller's modifier is applied before fillMaxSize and background, so any size or padding it
 * carries takes effect first.
 */
@Composable
fun PlaceholderScreen(label: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(IndoreBackground),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = IndoreType.dataValue,
            color = Color.White,
        )
    }
}
