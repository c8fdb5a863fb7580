/*
 * Gates the start of a ride: every setup that the hosted content passes to onSetup goes through a
 * permission check, an optional battery-optimization prompt and only then onProceed. Runtime
 * permissions that are still missing are requested through an activity-result launcher, and
 * pendingSetup carries the setup across that asynchronous round trip. When the result doesn't
 * allow a start, a blocking overlay asks the user to retry or to open the app settings. Once
 * permissions pass, afterPermissions reads a stored flag off the main thread and either sets
 * batterySetup, which shows the interstitial, or proceeds directly. A separate out-of-credits gate
 * can appear over everything, driven by the ride controller's flow.
 */
package com.evnofen.indore.ui.ride

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evnofen.indore.AppGraph
import com.evnofen.indore.service.BatteryOptimization
import com.evnofen.indore.service.BatteryOptimizationPrompt
import com.evnofen.indore.service.RidePermissions
import com.evnofen.indore.service.RideSetup
import com.evnofen.indore.ui.theme.IndoreSurface
import com.evnofen.indore.ui.theme.IndoreType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts [content], which gets an onSetup callback to start a ride.
 *
 * onSetup requests the runtime permissions from [RidePermissions.requestList] that are still
 * missing, then shows the battery-optimization interstitial when [BatteryOptimizationPrompt]
 * asks for it. Only then [onProceed] is called.
 *
 * If the permissions don't allow a start, a blocking overlay offers "Try again", or
 * "Open settings" when the Bluetooth denial is permanent.
 */
@Composable
fun RideStartScaffold(
    graph: AppGraph,
    onProceed: (RideSetup) -> Unit,
    content: @Composable (onSetup: (RideSetup) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // Null when no Activity wraps the context, and in that case a denial is never treated as
    // permanent.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    // Read once per composition and passed to RidePermissions, so the requested list and the start
    // outcome match the running OS version.
    val sdkInt = Build.VERSION.SDK_INT

    // The setup waiting on the permission result.
    var pendingSetup by remember { mutableStateOf<RideSetup?>(null) }
    // blocking shows the denial overlay, and denialPermanent picks its primary button.
    var blocking by remember { mutableStateOf(false) }
    var denialPermanent by remember { mutableStateOf(false) }
    // While this is non-null the battery interstitial is shown, and it holds the setup that either
    // of its buttons hands to onProceed.
    var batterySetup by remember { mutableStateOf<RideSetup?>(null) } // battery stage
    // The controller checks credits again when a ride starts (a session ride has no gate before
    // it); a refusal shows the out-of-credits gate over whatever screen is up.
    var outOfCredits by remember { mutableStateOf(false) }
    // Each emission only sets the flag to true; it goes back to false only when the gate's onClose
    // runs. The collection restarts if graph changes.
    LaunchedEffect(graph) { graph.rideController.outOfCredits.collect { outOfCredits = true } }

    // The result map is ignored; the grant state is read again through checkSelfPermission, so
    // permissions the user had already granted are counted as well.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        val setup = pendingSetup ?: return@rememberLauncherForActivityResult
        // Fire-and-forget: the proceed decision below doesn't wait for this write.
        scope.launch { graph.settings.setNotificationPermissionRequested() }
        val outcome = RidePermissions.outcome(sdkInt) { permission ->
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
        if (!outcome.canStart) {
            // Right after a request, a rationale that is shown for none of the Bluetooth
            // permissions is taken to mean the denial is permanent, and the overlay then offers
            // settings instead of another prompt.
            denialPermanent = activity != null &&
                RidePermissions.bluetoothPermissions(sdkInt).none { permission ->
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                }
            // pendingSetup is kept here so that "Try again" can resume the same setup.
            blocking = true
        } else {
            // Cleared before proceeding, so a later permission result finds no setup and returns
            // early.
            pendingSetup = null
            afterPermissions(scope, graph, context, onProceed, { batterySetup = it }, setup)
        }
    }

    // Hides any earlier denial overlay first, then requests only the permissions not yet granted;
    // when none are missing, the system dialog is skipped entirely.
    val onSetup: (RideSetup) -> Unit = { setup ->
        blocking = false
        val missing = RidePermissions.requestList(sdkInt)
            .filterNot { permission ->
                ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
            }
        if (missing.isEmpty()) {
            afterPermissions(scope, graph, context, onProceed, { batterySetup = it }, setup)
        } else {
            pendingSetup = setup
            // pendingSetup must be set before launching, because the result callback reads it and
            // returns early when it is null.
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    // Children are drawn in order, so the overlays sit above content and the credits gate is on
    // top of them all.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        content(onSetup)
        if (blocking) {
            BluetoothBlockedOverlay(
                permanentlyDenied = denialPermanent,
                onPrimary = {
                    if (denialPermanent) {
                        // Only hides the overlay; nothing resumes when the user comes back, so the
                        // ride has to be started again through onSetup.
                        context.startActivity(appSettingsIntent(context))
                        blocking = false
                    } else {
                        // "Try again": ask again for the permissions still missing.
                        val setup = pendingSetup
                        // With no pending setup the tap changes nothing and the overlay stays up.
                        if (setup != null) {
                            blocking = false
                            val missing = RidePermissions.requestList(sdkInt)
                                .filterNot { permission ->
                                    ContextCompat.checkSelfPermission(context, permission) ==
                                        PackageManager.PERMISSION_GRANTED
                                }
                            // Permissions may have been granted in the meantime, in which case the
                            // request is skipped and the flow goes straight on.
                            if (missing.isEmpty()) {
                                afterPermissions(
                                    scope, graph, context, onProceed,
                                    { batterySetup = it }, setup,
                                )
                            } else {
                                permissionLauncher.launch(missing.toTypedArray())
                            }
                        }
                    }
                },
                onDismiss = {
                    blocking = false
                    pendingSetup = null
                },
            )
        }
        // Both buttons record that the interstitial was shown, clear it, and proceed with the same
        // setup, so the ride starts whatever the user picks; runCatching keeps a failed exemption
        // screen from stopping the start.
        batterySetup?.let { setup ->
            BatteryInterstitialOverlay(
                onConfirm = {
                    scope.launch { graph.settings.setBatteryInterstitialShown() }
                    runCatching { context.startActivity(BatteryOptimization.requestExemptionIntent(context)) }
                    batterySetup = null
                    onProceed(setup)
                },
                onDismiss = {
                    scope.launch { graph.settings.setBatteryInterstitialShown() }
                    batterySetup = null
                    onProceed(setup)
                },
            )
        }
        if (outOfCredits) ClaimCreditsGate(graph = graph, onClose = { outOfCredits = false })
    }
}

/**
 * Reads the first stored value of the shown flag and the current exemption state, then asks
 * BatteryOptimizationPrompt whether to prompt. The UI callback is switched to the main thread
 * because the coroutine may resume elsewhere after the suspending read. The caller passes
 * showInterstitial as a setter, so this function never touches composable state directly.
 */
private fun afterPermissions(
    scope: CoroutineScope,
    graph: AppGraph,
    context: Context,
    onProceed: (RideSetup) -> Unit,
    showInterstitial: (RideSetup) -> Unit,
    setup: RideSetup,
) {
    scope.launch {
        val shown = graph.settings.batteryInterstitialShown.first()
        val ignoring = BatteryOptimization.isIgnoring(context)
        val prompt = BatteryOptimizationPrompt.shouldPrompt(shown, true, ignoring)
        // Either show the battery interstitial or proceed, on the main thread.
        withContext(Dispatchers.Main) {
            if (prompt) showInterstitial(setup) else onProceed(setup)
        }
    }
}

/**
 * "Not now" drops the pending setup through onDismiss; the primary button reads "Open settings"
 * for a permanent denial and "Try again" otherwise.
 */
@Composable
private fun BluetoothBlockedOverlay(
    permanentlyDenied: Boolean,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
) {
    OverlayCard {
        Text("One switch left", color = Color.White, style = IndoreType.heroData.copy(fontSize = 28.sp))
        Text(
            "The ride runs as a connected-device service, and Android won't start one without " +
                "Bluetooth permission \u2014 even with a simulated trainer. Grant it and you're riding.",
            color = Color(0xFFB8B8B8),
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) { Text("Not now", color = Color.White) }
            TextButton(onClick = onPrimary) {
                Text(if (permanentlyDenied) "Open settings" else "Try again", color = Color.White)
            }
        }
    }
}

/**
 * "Enable" maps to onConfirm and "Maybe later" to onDismiss; the caller proceeds with the ride in
 * both cases.
 */
@Composable
private fun BatteryInterstitialOverlay(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    OverlayCard {
        Text("Let it ride", color = Color.White, style = IndoreType.heroData.copy(fontSize = 28.sp))
        Text(
            "Android likes killing background apps. Exempt Indore so the ride survives a locked screen.",
            color = Color(0xFFB8B8B8),
            textAlign = TextAlign.Center,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) { Text("Maybe later", color = Color.White) }
            TextButton(onClick = onConfirm) { Text("Enable", color = Color.White) }
        }
    }
}

/**
 * Dims the whole screen and centres a padded rounded card whose children are stacked in a column,
 * centred horizontally and spaced 16dp apart.
 */
@Composable
private fun OverlayCard(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier
                .padding(28.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = IndoreSurface,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { content() }
        }
    }
}

/**
 * Opens this app's details screen in system settings; FLAG_ACTIVITY_NEW_TASK lets it start from a
 * context that may not be an Activity.
 */
private fun appSettingsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * Unwraps ContextWrapper layers through baseContext until it reaches an Activity, and returns null
 * when the chain ends without one.
 */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
