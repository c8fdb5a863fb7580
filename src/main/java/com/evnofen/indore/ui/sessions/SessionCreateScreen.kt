package com.evnofen.indore.ui.sessions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.service.SessionToRide
import com.evnofen.indore.ui.common.screenLight
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

@Composable
fun SessionCreateScreen(
    repo: WorkoutRepository,
    profileFlow: Flow<RiderProfile>,
    onDismiss: () -> Unit,
    onRideSession: (SessionToRide) -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // A default RiderProfile is shown until the flow emits.
    val profile = profileFlow.collectAsState(RiderProfile())
    // Step and the other generation-related values are kept as MutableState objects so
    // sessionCreateRunGeneration can change them directly; the delegated locals are for reading
    // them here.
    val stepState = remember { mutableStateOf(Step.FORM) }
    var step by stepState
    val loadingMessageState = remember { mutableStateOf("Building your session") }
    val loadingMessage by loadingMessageState
    val previewState = remember { mutableStateOf<PreviewData?>(null) }
    var preview by previewState
    val nameErrorState = remember { mutableStateOf<String?>(null) }
    val nameError by nameErrorState
    val durationErrorState = remember { mutableStateOf<String?>(null) }
    val durationError by durationErrorState
    // Action that repeats the last generation; offered on the preview when allowed.
    val regenerateState = remember { mutableStateOf<(() -> Unit)?>(null) }
    val regenerate by regenerateState

    // Back from the quiz, builder, loading or preview step returns to the form; only back on the
    // form dismisses the screen.
    BackHandler { if (step == Step.FORM) onDismiss() else step = Step.FORM }

    Box(modifier.fillMaxSize().background(screenLight)) {
        when (step) {
            Step.FORM -> InputForm(
                repo,
                profile.value,
                nameError,
                durationError,
                onDismiss,
                { step = Step.QUIZ },
                { step = Step.BUILDER },
                { req ->
                    sessionCreateRunGeneration(
                        scope, loadingMessageState, regenerateState, stepState, previewState,
                        nameErrorState, durationErrorState, "Building your session"
                    ) { repo.suggestSession(req) }
                },
                { daily ->
                    preview = toPreview(daily)
                    step = Step.PREVIEW
                },
            )

            Step.QUIZ -> QuizForm(repo, { step = Step.FORM }, { request ->
                sessionCreateRunGeneration(
                    scope, loadingMessageState, regenerateState, stepState, previewState,
                    nameErrorState, durationErrorState, "Putting it together"
                ) { repo.suggestSession(request) }
            })

            Step.BUILDER -> ManualBuilder({ step = Step.FORM }, { name, intervals ->
                preview = PreviewData(name, null, intervals, intervals.sumOf { it.durationSeconds }, null, null, null, false)
                step = Step.PREVIEW
            })

            Step.LOADING -> LoadingScreen(loadingMessage)
            // If no preview data is set, the preview step renders nothing.
            Step.PREVIEW -> preview?.let { data ->
                PreviewScreen(
                    data,
                    { step = Step.FORM },
                    regenerate.takeIf { data.allowRegenerate },
                    { name ->
                        scope.launch {
                            // Errors from the save are caught, so a failed save leaves the user on
                            // the preview; the screen is dismissed only after a successful save.
                            runCatching {
                                repo.saveCustomSession(name, null, data.durationSeconds, data.intervals)
                            }.onSuccess {
                                onDismiss()
                            }
                        }
                    },
                    { name ->
                        scope.launch {
                            runCatching {
                                repo.saveCustomSession(name, null, data.durationSeconds, data.intervals)
                            }.onSuccess {
                                // The saved session's result is paired with the previewed
                                // intervals for the ride.
                                onRideSession(SessionToRide(it, data.intervals))
                            }
                        }
                    }
                )
            }
        }
    }
}
