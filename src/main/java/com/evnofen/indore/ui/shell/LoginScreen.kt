/*
 * Shows the signed-out screen and starts browser sign-in. Tapping the button fetches a sign-in URL
 * through the suspend function the caller passes, then opens it with launchCustomTab. Two pieces
 * of local state drive the view: opening shows the button's spinner, and error shows a message
 * above the button. Each tap clears the error and sets opening, and the coroutine resets opening
 * once the request has finished.
 */
package com.evnofen.indore.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.theme.IndoreBackground
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreDestructive
import com.evnofen.indore.ui.theme.indoreMuted
import kotlinx.coroutines.launch

/**
 * The signed-out screen. "Sign in with Google" opens the backend's Google sign-in URL from
 * [buildGoogleAuthUrl] in the browser; the result comes back as the app's deep link, which
 * MainActivity hands to the graph.
 */
@Composable
fun LoginScreen(buildGoogleAuthUrl: suspend () -> String) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a URL request still running when the screen leaves
    // is cancelled.
    val scope = rememberCoroutineScope()
    var opening by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(IndoreBackground)
            .padding(horizontal = 28.dp),
    ) {
        Spacer(Modifier.height(72.dp))
        ShellBigTitle("Indore")
        Spacer(Modifier.height(12.dp))
        Text(text = "Sign in to start riding.", style = IndoreType.body, color = indoreMuted)
        // The weighted spacer takes all the spare height, which pins the error text and the button
        // near the bottom.
        Spacer(Modifier.weight(1f))
        error?.let { Text(text = it, style = IndoreType.body, color = indoreDestructive) }
        ShellPillButton(
            text = "Sign in with Google",
            onClick = {
                opening = true
                error = null
                scope.launch {
                    // The URL comes from the server, so a failed request is shown and the button
                    // offered again.
                    runCatching { buildGoogleAuthUrl() }
                        .onSuccess { context.launchCustomTab(it) }
                        .onFailure { error = it.message ?: "Sign-in failed" }
                    // This line is reached after a failed request as well as a successful one,
                    // because runCatching keeps the request's exception out of the coroutine.
                    opening = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            loading = opening,
        )
        Spacer(Modifier.height(28.dp))
    }
}
