/*
 * Runs a first-launch wizard that shows one step at a time: display name, FTP, FTHR, trainer
 * pairing, power meter pairing, Strava linking and a swipe hint. OnboardingScreen holds all wizard
 * state in local Compose state, fills the text fields once from the profile, and passes values and
 * callbacks down to StepContent, which draws the current step's body. BottomBar raises Skip and
 * Next. Next saves the tapped step's value through the callbacks on a coroutine, then either
 * advances or, on the last step, calls complete(). Strava state comes from two places: a stream of
 * connection events and a status check each time the Strava step is entered.
 */
package com.evnofen.indore.ui.shell

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evnofen.indore.R
import com.evnofen.indore.core.device.DeviceCoordinator
import com.evnofen.indore.core.device.DeviceType
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.ui.settings.DeviceSlotCard
import com.evnofen.indore.ui.settings.SettingsValidation
import com.evnofen.indore.ui.theme.IndoreBackground
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreMuted
import com.evnofen.indore.ui.theme.indorePlum
import com.evnofen.indore.ui.theme.indorePrimary
import com.evnofen.indore.ui.theme.indoreSuccess
import com.evnofen.indore.ui.theme.indoreSurfaceElevated
import com.evnofen.indore.ui.theme.stravaOrange
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Full-screen onboarding wizard, one step at a time. */
@Composable
fun OnboardingScreen(
    profile: RiderProfile?,
    callbacks: OnboardingCallbacks,
    stravaEvents: Flow<Boolean>,
    coordinator: DeviceCoordinator,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched from taps run in this scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var step by rememberSaveable { mutableStateOf(OnboardingStep.NAME) }
    var name by rememberSaveable { mutableStateOf("") }
    var ftp by rememberSaveable { mutableStateOf("") }
    var fthr by rememberSaveable { mutableStateOf("") }
    // Set once the profile has been copied in, so a later profile emission, such as one caused by
    // commitName, cannot overwrite what the rider is typing.
    var seeded by rememberSaveable { mutableStateOf(false) }
    var stravaConnected by rememberSaveable { mutableStateOf(false) }
    // Plain remember rather than rememberSaveable, so after recreation the Strava button starts
    // without its loading state.
    var stravaOpening by remember { mutableStateOf(false) }

    // Keyed on profile so a profile that is null at first and arrives later still fills the
    // fields. For example, ftp 250 and a null fthr give ftp "250" and fthr "".
    LaunchedEffect(profile) {
        if (!seeded && profile != null) {
            name = profile.displayName.orEmpty()
            ftp = profile.ftp?.toString().orEmpty()
            fthr = profile.fthr?.toString().orEmpty()
            seeded = true
        }
    }

    // Strava connection events.
    LaunchedEffect(Unit) {
        // Every event clears the loading state, but only true sets connected, so a false event
        // never turns a shown connection back off.
        stravaEvents.collect { connected ->
            stravaOpening = false
            if (connected) stravaConnected = true
        }
    }
    // Re-runs on every change of step, so it also runs when Back returns to the Strava step. A
    // successful check can set connected either way, while a thrown failure leaves the current
    // value as it is.
    LaunchedEffect(step) {
        // Reconcile on entering the Strava step.
        if (step == OnboardingStep.STRAVA) {
            runCatching { callbacks.checkStravaStatus() }.onSuccess { connected ->
                stravaConnected = connected
            }
        }
    }

    // Disabled on the first step so system Back falls through to whatever handles it outside this
    // screen. A null previous() keeps the current step.
    BackHandler(enabled = !step.isFirst) { step = step.previous() ?: step }

    // Only the swipe-hint step uses the plum background. StepContent also switches that step's
    // description to white so it stays readable.
    val background = if (step == OnboardingStep.SWIPE_HINT) indorePlum else IndoreBackground

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(background)
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(72.dp))

        // Direction comes from enum ordinal, and an equal ordinal counts as forward. For a width
        // of 900 px, moving forward slides the new step in from +300 and the old one out to −300.
        // Moving backward flips both signs. Every part lasts 280 ms.
        AnimatedContent(
            targetState = step,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                val forward = targetState.ordinal >= initialState.ordinal
                val direction = if (forward) 1 else -1
                (slideInHorizontally(tween(280)) { it / 3 * direction } + fadeIn(tween(280))) togetherWith
                    (slideOutHorizontally(tween(280)) { -it / 3 * direction } + fadeOut(tween(280)))
            },
            label = "onboarding-step",
        ) { current ->
            StepContent(
                step = current,
                name = name,
                onNameChange = { name = it },
                ftp = ftp,
                onFtpChange = { ftp = it },
                fthr = fthr,
                onFthrChange = { fthr = it },
                stravaConnected = stravaConnected,
                stravaOpening = stravaOpening,
                onTrainer = callbacks.onTrainer,
                onPowerMeter = callbacks.onPowerMeter,
                onStravaConnect = { context ->
                    stravaOpening = true
                    scope.launch { runCatching { callbacks.checkStravaStatus() } }
                    scope.launch { runCatching { callbacks.buildStravaUrl() }.onSuccess { context.launchCustomTab(it) }.onFailure { stravaOpening = false } }
                },
                coordinator = coordinator,
            )
        }

        // Skip advances without saving anything typed on that step.
        BottomBar(
            step = step,
            onSkip = { step.next()?.let { step = it } },
            onNext = {
                // The step is taken at the tap, so a second quick tap on the same step moves on
                // to the same next step rather than skipping one.
                val tapped = step
                scope.launch {
                    // Persist the step's value.
                    when (tapped) {
                        // A name that is empty after trimming is not saved, but the step still
                        // advances. A failure in commitName is swallowed.
                        OnboardingStep.NAME -> name.trim().takeIf { it.isNotEmpty() }?.let {
                            runCatching { callbacks.commitName(it) }
                        }
                        // Text that does not parse, such as "abc", or a number outside
                        // FTP_MIN..FTP_MAX is silently not saved. Either way the wizard still
                        // moves on.
                        OnboardingStep.FTP -> ftp.toIntOrNull()?.takeIf { it in SettingsValidation.FTP_MIN..SettingsValidation.FTP_MAX }?.let {
                            runCatching { callbacks.commitFtp(it) }
                        }
                        // Same rule as FTP, using the FTHR bounds.
                        OnboardingStep.FTHR -> fthr.toIntOrNull()?.takeIf { it in SettingsValidation.FTHR_MIN..SettingsValidation.FTHR_MAX }?.let {
                            runCatching { callbacks.commitFthr(it) }
                        }
                        else -> Unit
                    }
                    // On the last step, complete() is called and the step is not advanced. A
                    // failure in complete() is swallowed.
                    if (tapped.isLast) {
                        runCatching { callbacks.complete() }
                    } else {
                        // The step changes only after the commit above has returned, so the
                        // transition waits for the save to finish.
                        tapped.next()?.let { step = it }
                    }
                }
            },
        )

        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Renders the common title and description, then the body for the given step. All values and
 * callbacks come from the caller, so this holds no wizard state of its own. The Context read here
 * is handed to onStravaConnect so the caller can open a custom tab from a click lambda. With the
 * default null coordinator, the device steps show only the button.
 */
@Composable
internal fun StepContent(
    step: OnboardingStep,
    name: String,
    onNameChange: (String) -> Unit,
    ftp: String,
    onFtpChange: (String) -> Unit,
    fthr: String,
    onFthrChange: (String) -> Unit,
    stravaConnected: Boolean,
    stravaOpening: Boolean,
    onTrainer: () -> Unit,
    onPowerMeter: () -> Unit,
    onStravaConnect: (Context) -> Unit,
    coordinator: DeviceCoordinator? = null,
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ShellBigTitle(
            title = titleFor(step),
            color = Color.White,
        )
        Spacer(Modifier.height(12.dp))
        // On the plum swipe-hint background the description is white; on the other steps it is
        // muted.
        Text(
            text = descriptionFor(step),
            color = if (step == OnboardingStep.SWIPE_HINT) Color.White else indoreMuted,
            style = IndoreType.body,
        )
        Spacer(Modifier.height(28.dp))

        // Covers every step, and each branch draws a different body below the shared heading.
        when (step) {
            OnboardingStep.NAME ->
                LabeledField("NAME", name, onNameChange, "your name")

            OnboardingStep.FTP ->
                LabeledField("FTP (WATTS)", ftp, onFtpChange, "200", suffix = "W", numeric = true)

            OnboardingStep.FTHR ->
                LabeledField("FTHR (BPM)", fthr, onFthrChange, "165", suffix = "BPM", numeric = true)

            OnboardingStep.TRAINER ->
                FindDeviceCard(label = "Find devices", onClick = onTrainer, slot = DeviceType.TRAINER, coordinator = coordinator)

            OnboardingStep.POWER_METER ->
                FindDeviceCard(label = "Find devices", onClick = onPowerMeter, slot = DeviceType.POWER_METER, coordinator = coordinator)

            OnboardingStep.STRAVA ->
                StravaCard(
                    connected = stravaConnected,
                    opening = stravaOpening,
                    onClick = { onStravaConnect(context) },
                )

            // The swipe hint has no input and is centred, looping a raw video at 220 dp.
            OnboardingStep.SWIPE_HINT ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    RawVideoLoop(
                        rawResId = R.raw.swipe_hint,
                        modifier = Modifier.size(220.dp),
                    )
                }
        }
    }
}

/**
 * Renders a labelled single-line input on an elevated surface. numeric only changes the keyboard
 * type and does not filter characters, so parsing and range checks happen only when Next is
 * tapped.
 */
@Composable
private fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    suffix: String? = null,
    numeric: Boolean = false,
) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .background(indoreSurfaceElevated, RoundedCornerShape(3.dp))
        .padding(horizontal = 16.dp, vertical = 12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    Text(text = label, style = IndoreType.dataLabel, color = indoreMuted)
    Spacer(Modifier.height(4.dp))
    // The unfocused border is transparent, so the field blends into the elevated background until
    // it gains focus, when it shows the primary colour.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = {
            Text(text = placeholder, style = IndoreType.body, color = indoreMuted)
        },
        trailingIcon = suffix?.let {
            { Text(text = it, style = IndoreType.dataLabel, color = indoreMuted) }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (numeric) KeyboardType.Number else KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = indorePrimary,
            focusedBorderColor = indorePrimary,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}

/**
 * "Find devices", then the [slot]'s card from Settings, expanded, where the rider taps a nearby
 * device to connect it. Without a [coordinator] only the button shows.
 */
@Composable
private fun FindDeviceCard(label: String, onClick: () -> Unit, slot: DeviceType, coordinator: DeviceCoordinator?) {
    // Null until "Find devices" is tapped; then whether the card is expanded.
    var expanded by remember { mutableStateOf<Boolean?>(null) }
    // Copied to a local val so the null check smart-casts it to Boolean for the card below.
    val open = expanded
    if (coordinator != null && open != null) {
        // Once "Find devices" has been tapped the state never returns to null, so the button does
        // not come back while this stays in composition. Toggle flips the expanded state, and
        // collapse forces it to false.
        DeviceSlotCard(slot = slot, coordinator = coordinator, expanded = open, onToggle = { expanded = !open }, onCollapse = { expanded = false })
        return
    }
    // The caller's onClick runs before the state switches to the expanded card.
    ShellPillButton(
        text = label,
        onClick = { onClick(); expanded = true },
        containerColor = indoreSurfaceElevated,
        contentColor = Color.White,
    ) {
    }
}

/**
 * Shows a check mark with "Connected" once connected. Otherwise it shows the connect button, which
 * shows its loading state while the auth page is opening.
 */
@Composable
private fun StravaCard(
    connected: Boolean,
    opening: Boolean,
    onClick: () -> Unit,
) {
    if (connected) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_check_circle),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = indoreSuccess,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Connected",
                style = IndoreType.body,
                color = Color.White,
            )
        }
    } else {
        ShellPillButton(
            text = "Connect with Strava",
            onClick = onClick,
            loading = opening,
            containerColor = stravaOrange,
        ) {
        }
    }
}

/**
 * Skip appears only on skippable steps. SpaceBetween then pushes Skip to the left and the main
 * button to the right, while End right-aligns the main button alone. On the last step the main
 * button reads "Start riding" and spans the full width.
 */
@Composable
private fun BottomBar(
    step: OnboardingStep,
    onSkip: () -> Unit,
    onNext: () -> Unit,
) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = if (step.skippable) Arrangement.SpaceBetween else Arrangement.End,
    verticalAlignment = Alignment.CenterVertically,
) {
    if (step.skippable) {
        TextButton(onClick = onSkip) {
            Text("Skip")
        }
    }
    ShellPillButton(
        text = if (step.isLast) "Start riding" else "Next",
        onClick = onNext,
        modifier = if (step.isLast) Modifier.fillMaxWidth() else Modifier,
        containerColor = indorePrimary,
    )
}

/**
 * An exhaustive when with no else, so adding a step will not compile until it has a title here.
 */
private fun titleFor(step: OnboardingStep): String = when (step) {
    OnboardingStep.NAME -> "Display name"
    OnboardingStep.FTP -> "FTP"
    OnboardingStep.FTHR -> "FTHR"
    OnboardingStep.TRAINER -> "Trainer setup"
    OnboardingStep.POWER_METER -> "Power meter"
    OnboardingStep.STRAVA -> "Connect Strava"
    OnboardingStep.SWIPE_HINT -> "One more thing!"
}

/**
 * Exhaustive like titleFor, so a new step also needs a description before it compiles.
 */
private fun descriptionFor(step: OnboardingStep): String = when (step) {
    OnboardingStep.NAME -> "This is how others will know you on Indore."
    OnboardingStep.FTP -> "Your Functional Threshold Power in watts. Sets your power zones and ride targets. 200W is a good starting point if you don't know yours."
    OnboardingStep.FTHR -> "Your threshold heart rate in bpm. It sets your HR zones so you can ride by heart rate without a smart trainer. No idea? Use your average heart rate from your hardest recent 45\u201360 minute ride, or roughly (220 \u2212 your age) \u00d7 0.9. You can skip this and set it later."
    OnboardingStep.TRAINER -> "Connect your smart trainer via Bluetooth. If you don't have a smart trainer skip this step."
    OnboardingStep.POWER_METER -> "If you have a separate power meter connect it now. This will give you a more accurate feel for indoor rides. If you don't know what a power meter is, you can safely skip this."
    OnboardingStep.STRAVA -> "Connect your Strava account to automatically upload your rides, and pull routes."
    OnboardingStep.SWIPE_HINT -> "You navigate the Indore app by swiping left and right to get to different parts of the app."
}
