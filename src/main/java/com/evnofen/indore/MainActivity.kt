/*
 * Hosts the Compose UI on the process-wide AppGraph, which is built once and held in a top-level
 * variable so it outlives activity recreation. The activity passes deep-link URIs to the graph's
 * auth callback, mirrors the ride controller's keep-screen-on flow onto the window flag, and
 * reports each start and stop to the controller.
 */
package com.evnofen.indore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.evnofen.indore.ui.nav.IndoreRoot
import com.evnofen.indore.ui.theme.IndoreTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app's one activity, the class Android starts.
 */
class MainActivity : ComponentActivity() {
    /** The process's one [AppGraph]; it outlives the activity, so a ride survives recreation. */
    internal val graph: AppGraph by lazy { appGraph(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its intent; its deep link was handled the first time.
        if (savedInstanceState == null) intent?.data?.let { graph.onAuthCallback(it.toString()) }
        // lifecycleScope cancels this collector when the activity is destroyed, so each recreated
        // activity sets the flag on its own new window.
        lifecycleScope.launch {
            graph.rideController.keepScreenOn.collect { on ->
                val flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                if (on) window.addFlags(flag) else window.clearFlags(flag)
            }
        }
        setContent {
            IndoreTheme { IndoreRoot(graph) }
        }
    }

    /** Sign-in and Strava results arrive here while the (single-task) activity is running. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.data?.let { graph.onAuthCallback(it.toString()) }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onBackground in onStop, so the controller sees every visibility change,
        // including the stop and start around a rotation.
        graph.rideController.onForeground()
    }

    override fun onStop() {
        // Reported before super.onStop, so the controller hears of backgrounding before the
        // activity finishes stopping.
        graph.rideController.onBackground()
        super.onStop()
    }
}

/** Built by the first activity; main thread only. */
private var processGraph: AppGraph? = null

/** The one [AppGraph] per process, with its once-per-process start work. */
private fun appGraph(context: Context): AppGraph = processGraph ?: AppGraph(context).also { graph ->
    processGraph = graph
    // Each call adds a collector, so this runs once.
    graph.startQaActionCollector()
    // Rides left unfinished by a killed process are finalised and queued for upload.
    CoroutineScope(Dispatchers.IO).launch { graph.rideController.recoverOrphans() }
}
