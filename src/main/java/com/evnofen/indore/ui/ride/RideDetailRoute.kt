package com.evnofen.indore.ui.ride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.evnofen.indore.AppGraph

/**
 * Detail screen for a ride from ride history. Reuses the [RideSummary]
 * screen, with the card list built purely from saved data.
 */
@Composable
fun RideDetailRoute(
    graph: AppGraph,
    rideId: String,
    onBack: () -> Unit,
) {
    val dao = graph.database.rideDao()
    // Keyed on rideId, so the query reruns if the route is reused for another ride.
    val data = produceState<RideSummaryData?>(initialValue = null, rideId) {
        // An unknown rideId leaves the value null, so the white placeholder stays on screen.
        val ride = dao.getRide(rideId) ?: return@produceState
        val points = dao.getDataPointsSorted(rideId)
        value = RideSummaryMapper.build(ride, points, isSummaryMode = false)
    }.value

    if (data == null) {
        // Plain white placeholder while the ride is loading.
        Box(modifier = Modifier.fillMaxSize().background(Color.White))
        return
    }
    // The delete is launched and not awaited; onBack runs straight away.
    // Feedback and the summary retry show only in summary mode, never here.
    RideSummary(
        data = data,
        selectedFeedback = null,
        onFeedback = {},
        onRetrySummary = {},
        onDone = onBack,
        onDelete = {
            graph.deleteRide(rideId)
            onBack()
        },
    )
}
