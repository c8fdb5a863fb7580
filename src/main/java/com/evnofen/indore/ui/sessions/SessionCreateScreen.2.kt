package com.evnofen.indore.ui.sessions

import androidx.compose.runtime.MutableState
import com.evnofen.indore.core.wire.DailySessionDto
import com.evnofen.indore.core.wire.GeneratedWorkoutResponse
import com.evnofen.indore.core.wire.SuggestSessionRequest
import com.evnofen.indore.data.EntitlementRequiredException
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.net.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readStep(state: MutableState<Step>): Step = state.value

private fun setStep(state: MutableState<Step>, value: Step) {
    state.value = value
}

private fun readLoadingText(state: MutableState<String>): String = state.value

private fun setLoadingText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPreview(state: MutableState<PreviewData?>): PreviewData? = state.value

private fun setPreview(state: MutableState<PreviewData?>, value: PreviewData?) {
    state.value = value
}

private fun readClarifyPrompt(state: MutableState<String?>): String? = state.value

private fun setClarifyPrompt(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readFormError(state: MutableState<String?>): String? = state.value

private fun setFormError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readRetry(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun setRetry(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    state.value = value
}

// Back from the form leaves the screen; LOADING ignores it; any other step
// returns to the form.
private fun handleStepClick(onBack: () -> Unit, step: MutableState<Step>) {
    when (readStep(step)) {
        Step.FORM -> onBack()
        // A launched generation always ends by setting the step itself, so leaving LOADING here
        // would be overwritten when the result lands.
        Step.LOADING -> Unit
        else -> setStep(step, Step.FORM)
    }
}

// Runs a generation action, shows the loading step with a retry closure that
// re-runs it, then routes the outcome.
private fun runGeneration(
    scope: CoroutineScope,
    loadingText: MutableState<String>,
    retry: MutableState<(() -> Unit)?>,
    step: MutableState<Step>,
    preview: MutableState<PreviewData?>,
    clarifyPrompt: MutableState<String?>,
    formError: MutableState<String?>,
    loadingMessage: String,
    action: suspend () -> GenerationOutcome,
) {
    // Loading text and retry are set before the step switches to LOADING, so the loading step
    // never shows stale values.
    setLoadingText(loadingText, loadingMessage)
    // The retry closure re-invokes runGeneration with the same arguments, so a retry repeats the
    // same action and message and installs a fresh retry closure.
    setRetry(retry) { runGeneration(scope, loadingText, retry, step, preview, clarifyPrompt, formError, loadingMessage, action) }
    setStep(step, Step.LOADING)
    scope.launch {
        when (val outcome = action()) {
            is GenerationOutcome.Preview -> {
                setPreview(preview, outcome.data)
                setStep(step, Step.PREVIEW)
            }
            is GenerationOutcome.Clarify -> {
                setClarifyPrompt(clarifyPrompt, outcome.refinedPrompt)
                setStep(step, Step.FORM)
            }
            is GenerationOutcome.Failed -> {
                setFormError(formError, outcome.message)
                setStep(step, Step.FORM)
            }
        }
    }
}

private fun submitDescription(
    formError: MutableState<String?>,
    repository: WorkoutRepository,
    scope: CoroutineScope,
    loadingText: MutableState<String>,
    retry: MutableState<(() -> Unit)?>,
    step: MutableState<Step>,
    preview: MutableState<PreviewData?>,
    clarifyPrompt: MutableState<String?>,
    description: String,
) {
    // Clears the previous error before a new attempt, so only this attempt's failure is shown.
    setFormError(formError, null)
    runGeneration(scope, loadingText, retry, step, preview, clarifyPrompt, formError, "Building your session") { generate(repository, description) }
}

private fun saveWithName(scope: CoroutineScope, repository: WorkoutRepository, data: PreviewData, typedName: String, onSaved: () -> Unit) {
    scope.launch {
        // onSaved runs only after saveSession returns; if it throws, the callback is skipped.
        repository.saveSession(typedName, data)
        onSaved()
    }
}

private fun confirmPreview(scope: CoroutineScope, repository: WorkoutRepository, data: PreviewData, typedName: String, onStarted: (String) -> Unit) {
    scope.launch {
        // onStarted receives the id only after startSession returns; a thrown error skips it.
        val sessionId = repository.startSession(typedName, data)
        onStarted(sessionId)
    }
}

/**
 * Turns a generation call into a flow outcome. A clarification sends the
 * athlete back to the form with the refined prompt; an API failure is shown
 * inline on the form.
 */
internal suspend fun generate(repo: WorkoutRepository, description: String): GenerationOutcome =
    runCatching { repo.generate(description) }.fold(
        onSuccess = { it.toOutcome() },
        onFailure = { e ->
            GenerationOutcome.Failed((e as? ApiException)?.message ?: "Couldn't build that one.")
        },
    )

/**
 * EntitlementRequiredException is matched before ApiException, so it keeps its own message even if
 * it is also an ApiException.
 */
internal suspend fun suggest(repo: WorkoutRepository, request: SuggestSessionRequest): GenerationOutcome =
    runCatching { repo.suggest(request) }.fold(
        onSuccess = { it.toOutcome() },
        onFailure = { e ->
            val message = when (e) {
                is EntitlementRequiredException -> "That's not available on your account."
                is ApiException -> e.message ?: "Couldn't build that one."
                else -> "Couldn't build that one."
            }
            GenerationOutcome.Failed(message)
        },
    )

private fun GeneratedWorkoutResponse.toOutcome(): GenerationOutcome {
    // A clarification without a refined prompt falls through to the draft checks and usually ends
    // as Failed.
    if (type == "clarification" && refinedPrompt != null) return GenerationOutcome.Clarify(refinedPrompt!!)
    // Local copies let the null check below smart-cast; the response properties cannot be
    // smart-cast directly.
    val draftName = name
    val draftIntervals = intervals
    return if (draftName == null || draftIntervals == null) {
        GenerationOutcome.Failed("Couldn't build that one.")
    } else {
        GenerationOutcome.Preview(
            PreviewData(
                name = draftName,
                rawInput = description,
                intervals = draftIntervals,
                totalDuration = totalDuration,
                intervalDescriptions = intervalDescriptions,
                why = why,
                sourceBadge = if (why != null) "suggested" else null,
                nameableFromPreview = true,
            ),
        )
    }
}

/**
 * Daily sessions never carry a why or badge and cannot be renamed from the preview.
 */
private fun DailySessionDto.toPreview() = PreviewData(
    name = name,
    rawInput = description,
    intervals = intervals,
    totalDuration = totalDuration,
    intervalDescriptions = intervalDescriptions,
    why = null,
    sourceBadge = null,
    nameableFromPreview = false,
)
