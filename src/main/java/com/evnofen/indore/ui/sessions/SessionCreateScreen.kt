/*
 * Runs a step-by-step flow for creating an indoor session: a description form, a short quiz, a
 * manual interval builder, a loading view, and a preview where the session is saved or ridden.
 * SessionCreateScreen holds the current Step along with the loading text, preview data,
 * clarification prompt, form error and a retry closure as remembered MutableState, and shows the
 * composable that matches the step. Typed text and quiz answers go through runGeneration, which
 * shows the loading step, calls the repository through generate or suggest, and maps the reply to
 * a GenerationOutcome. That outcome lands on the preview, or back on the form with either a
 * refined prompt or an error. Daily suggestions and the manual builder skip generation and write
 * PreviewData directly. From the preview, the chosen name and data go to createWorkoutAndDismiss
 * or createWorkoutAndRide, launched in the screen's coroutine scope.
 */
package com.evnofen.indore.ui.sessions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.core.model.RiderProfile
import com.evnofen.indore.core.wire.DailySessionDto
import com.evnofen.indore.core.wire.GeneratedWorkoutResponse
import com.evnofen.indore.core.wire.SuggestSessionRequest
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.data.EntitlementRequiredException
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.net.ApiException
import com.evnofen.indore.service.SessionToRide
import com.evnofen.indore.ui.common.Formatting
import com.evnofen.indore.ui.common.SectionHeader
import com.evnofen.indore.ui.common.SelectablePill
import com.evnofen.indore.ui.common.SessionPreview
import com.evnofen.indore.ui.common.cardRadius
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.common.screenLight
import com.evnofen.indore.ui.shell.ShellPillButton
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreDestructive
import com.evnofen.indore.ui.theme.indorePrimary
import kotlin.text.trim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Hosts the whole flow and owns all of its shared state. onDismiss is reached from the form's
 * Cancel, from back on the form step, and through createWorkoutAndDismiss after a save.
 * onRideSession is only handed to createWorkoutAndRide. profileFlow is collected here but only
 * used by the form, to decide whether the Today's ride row appears.
 */
@Composable
fun SessionCreateScreen(
    repo: WorkoutRepository,
    profileFlow: Flow<RiderProfile>,
    onDismiss: () -> Unit,
    onRideSession: (SessionToRide) -> Unit,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // Until profileFlow emits, a default RiderProfile() is used, so the form's first layout is
    // decided on default profile values.
    val profile = profileFlow.collectAsState(RiderProfile())
    // Step and the other generation-related values are kept as MutableState objects so
    // runGeneration can change them directly; the delegated locals are for reading
    // them here.
    val stepState = remember { mutableStateOf(Step.FORM) }
    var step by stepState
    val loadingMessageState = remember { mutableStateOf("Building your session") }
    val loadingMessage by loadingMessageState
    val previewState = remember { mutableStateOf<PreviewData?>(null) }
    var preview by previewState
    val clarifyPromptState = remember { mutableStateOf<String?>(null) }
    val clarifyPrompt by clarifyPromptState
    val formErrorState = remember { mutableStateOf<String?>(null) }
    val formError by formErrorState
    // Action that repeats the last generation; offered on the preview when allowed.
    val regenerateState = remember { mutableStateOf<(() -> Unit)?>(null) }
    val regenerate by regenerateState

    // Back on the form leaves the screen. On every other step, LOADING included, back returns to
    // the form instead of dismissing.
    BackHandler { if (step == Step.FORM) onDismiss() else step = Step.FORM }

    Box(modifier.fillMaxSize().background(screenLight)) {
        when (step) {
            // InputForm's callbacks are positional. Today's ride opens the quiz, Show examples
            // opens the manual builder, Create runs a generation on the typed text, and tapping a
            // daily card goes straight to a preview with no repository call.
            Step.FORM -> InputForm(
                repo,
                profile.value,
                clarifyPrompt,
                formError,
                onDismiss,
                { step = Step.QUIZ },
                { step = Step.BUILDER },
                { req ->
                    runGeneration(
                        scope, loadingMessageState, regenerateState, stepState, previewState,
                        clarifyPromptState, formErrorState, "Building your session"
                    ) { generate(repo, req) }
                },
                { daily ->
                    preview = daily.toPreview()
                    // Dailies become PreviewData with allowRegenerate false, so the preview shows
                    // no Regenerate card for them.
                    step = Step.PREVIEW
                },
            )

            // Quiz answers go through suggest rather than generate, with their own loading text.
            // Since runGeneration only routes to FORM or PREVIEW, a failed or clarifying quiz
            // result lands on the description form, not back on the quiz.
            Step.QUIZ -> QuizForm(repo, { step = Step.FORM }, { request ->
                runGeneration(
                    scope, loadingMessageState, regenerateState, stepState, previewState,
                    clarifyPromptState, formErrorState, "Putting it together"
                ) { suggest(repo, request) }
            })

            Step.BUILDER -> ManualBuilder({ step = Step.FORM }, { name, intervals ->
                preview = PreviewData(name, null, intervals, intervals.sumOf { it.durationSeconds }, null, null, null, false)
                step = Step.PREVIEW
            })

            // Shows whichever message the last runGeneration call stored, such as "Putting it
            // together" for the quiz.
            Step.LOADING -> LoadingScreen(loadingMessage)
            // Every path here writes preview before switching to PREVIEW, so the let normally
            // runs; if preview were null, the step would draw nothing.
            Step.PREVIEW -> preview?.let { data ->
                PreviewScreen(
                    data,
                    { step = Step.FORM },
                    regenerate.takeIf { data.allowRegenerate },
                    { name ->
                        scope.launch {
                            // The launch uses rememberCoroutineScope, so this work is cancelled if
                            // the screen leaves composition before it finishes.
                            createWorkoutAndDismiss(onDismiss, repo, name, data)
                        }
                    },
                    { name ->
                        scope.launch {
                            createWorkoutAndRide(onRideSession, name, data, repo)
                        }
                    }
                )
            }
        }
    }
}

private fun readStep(state: MutableState<Step>): Step = state.value

/**
 * The setters below write through the MutableState, so plain functions such as runGeneration can
 * trigger a recomposition of SessionCreateScreen, which then switches branches.
 */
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
    // The loading text and retry closure are stored before the step flips, so the first loading
    // frame already shows this call's message.
    setLoadingText(loadingText, loadingMessage)
    // The retry closure calls runGeneration again with the exact same arguments. Regenerate
    // therefore repeats the same description or quiz request, with the same loading text, and
    // stores a fresh copy of itself.
    setRetry(retry) { runGeneration(scope, loadingText, retry, step, preview, clarifyPrompt, formError, loadingMessage, action) }
    setStep(step, Step.LOADING)
    // The outcome is applied whenever the action completes, writing the same state objects the
    // screen reads.
    scope.launch {
        when (val outcome = action()) {
            is GenerationOutcome.Preview -> {
                // Preview data is written before the step changes, so the PREVIEW branch finds it
                // non-null.
                setPreview(preview, outcome.data)
                setStep(step, Step.PREVIEW)
            }
            is GenerationOutcome.Clarify -> {
                // The form is re-created on FORM, so its text field starts from this refined
                // prompt and it shows the "Could you be more specific?" line.
                setClarifyPrompt(clarifyPrompt, outcome.refinedPrompt)
                setStep(step, Step.FORM)
            }
            is GenerationOutcome.Failed -> {
                // The form shows this message in place of its hint, in the destructive colour.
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
    setFormError(formError, null)
    runGeneration(scope, loadingText, retry, step, preview, clarifyPrompt, formError, "Building your session") { generate(repository, description) }
}

private fun saveWithName(scope: CoroutineScope, repository: WorkoutRepository, data: PreviewData, typedName: String, onSaved: () -> Unit) {
    scope.launch {
        createWorkoutAndDismiss(onSaved, repository, typedName, data)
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
 * Works like generate, but EntitlementRequiredException is matched first. It gets its own account
 * message even if it is also an ApiException. An ApiException without a message, or any other
 * failure, falls back to the generic text.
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

/**
 * A clarification only counts when refinedPrompt is present. One without a prompt falls through to
 * the name and interval check. Example: type is clarification, refinedPrompt is null, name is
 * null, which gives Failed("Couldn't build that one."). A usable response gets source "suggested"
 * exactly when it has a why, and always allows regeneration.
 */
private fun GeneratedWorkoutResponse.toOutcome(): GenerationOutcome {
    if (type == GeneratedWorkoutResponse.TYPE_CLARIFICATION && refinedPrompt != null) return GenerationOutcome.Clarify(refinedPrompt)
    val draftName = name
    val draftIntervals = intervals
    return if (draftName == null || draftIntervals == null) {
        GenerationOutcome.Failed("Couldn't build that one.")
    } else {
        GenerationOutcome.Preview(
            PreviewData(
                name = draftName,
                description = description,
                intervals = draftIntervals,
                totalDuration = totalDuration,
                intervalDescriptions = intervalDescriptions,
                why = why,
                source = if (why != null) "suggested" else null,
                allowRegenerate = true,
            ),
        )
    }
}

/**
 * Dailies carry no why, so the preview has no source and no "Why this ride" section, and
 * allowRegenerate false hides Regenerate.
 */
private fun DailySessionDto.toPreview() = PreviewData(
    name = name,
    description = description,
    intervals = intervals,
    totalDuration = totalDuration,
    intervalDescriptions = intervalDescriptions,
    why = null,
    source = null,
    allowRegenerate = false,
)

/*
 * The input form of the session-creation screen: holds the description text
 * and the daily suggested sessions, and lays out the nav bar with cancel and
 * create, the description field, and up to three of the daily suggestions.
 */
@Composable
private fun InputForm(
    repo: WorkoutRepository,
    profile: RiderProfile,
    prefill: String?,
    error: String?,
    onCancel: () -> Unit,
    onTodaysRide: () -> Unit,
    onExamples: () -> Unit,
    onCreate: (String) -> Unit,
    onPickDaily: (DailySessionDto) -> Unit,
) {
    // This remember has no key, and InputForm leaves composition whenever the step changes. So
    // each return to the form starts the text again from prefill, or empty when there is none.
    var text by remember { mutableStateOf(prefill ?: "") }
    var dailies by remember { mutableStateOf<List<DailySessionDto>>(emptyList()) }

    // Suggestions are optional: any failure just leaves the list empty.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs each time the form enters composition, so the dailies are
        // fetched again on every return to the form.
        dailies = runCatching { repo.dailySessions().sessions }.getOrDefault(emptyList())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        // Create is enabled only for non-blank text. It hands over the text exactly as typed,
        // without trimming.
        NavBar("New session", "Cancel", onCancel, "Create", text.isNotBlank(), { onCreate(text) })
        Spacer(Modifier.height(16.dp))

        // Whether the Today's ride row appears is decided by SessionFormatting.quizRowVisible on
        // the collected profile.
        if (SessionFormatting.quizRowVisible(profile)) {
            TodaysRideRow(onTodaysRide)
            Spacer(Modifier.height(18.dp))
        }

        // prefill is non-null only after a clarification outcome, so this prompt line appears only
        // in that case.
        if (prefill != null) {
            Text(
                "Could you be more specific?",
                color = hintGrey,
                style = IndoreType.body.copy(fontSize = 14.sp),
            )
            Spacer(Modifier.height(6.dp))
        }

        SectionHeader("Describe your session")
        BigTextField(
            text,
            { text = it },
            "e.g. 10 min warmup, 4\u00d75 at threshold with 3 min rest, cooldown",
        )
        Spacer(Modifier.height(6.dp))
        // A form error replaces the hint and turns it the destructive colour. With no error, the
        // grey hint is shown.
        Text(
            error ?: "Tell it how long, how hard, any structure you want.",
            color = if (error != null) indoreDestructive else hintGrey,
            style = IndoreType.body.copy(fontSize = 13.sp),
        )
        Spacer(Modifier.height(10.dp))
        TextButton(onClick = onExamples, contentPadding = PaddingValues(0.dp)) {
            Text("Show examples", style = IndoreType.body, color = plumPrimary)
        }

        // Only the first three dailies get cards, even if the repository returns more. The
        // footnote appears whenever at least one exists.
        if (dailies.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            SectionHeader("Or ride one of ours")
            dailies.take(3).forEach { daily ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(cardRadius)
                        .background(Color.White)
                        .clickable { onPickDaily(daily) }
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    // Names are held to one line, and basicMarquee scrolls any name too long for
                    // the card.
                    Text(
                        daily.name,
                        modifier = Modifier.fillMaxWidth().basicMarquee(),
                        color = plumPrimary,
                        maxLines = 1,
                        style = IndoreType.body,
                    )
                }
                Spacer(Modifier.height(2.dp))
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Three fresh ideas, daily. Tap one to take a look.",
                color = hintGrey,
                style = IndoreType.body.copy(fontSize = 13.sp),
            )
        }
    }
}

/** Small state readers for the input form. */
private fun MutableState<String>.readInputText(): String = value

private fun MutableState<List<DailySessionDto>>
        .readSessions(): List<DailySessionDto> = value

/** Hands the trimmed input text to the submit callback. */
private fun MutableState<String>.submitTrimmed(onSubmit: (String) -> Unit) {
    onSubmit(readInputText().trim())
}

/**
 * A white card; the whole column is the click target, not just the title.
 */
@Composable
private fun TodaysRideRow(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        Text(text = "Today's ride", color = plumPrimary, style = IndoreType.heading.copy(fontSize = 17.sp))
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Three taps. One ride, sized to the day.",
            color = plumSecondary,
            style = IndoreType.body.copy(fontSize = 13.sp),
        )
    }
}

/**
 * A header over pills that wrap onto new lines when they don't fit, spaced 8dp in both directions,
 * with 14dp below the group.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuizSection(
    title: String,
    content: @Composable () -> Unit,
) {
    SectionHeader(title)

    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
private fun PillChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    SelectablePill(label, selected, onClick)
}

/**
 * Collects a name and a list of editable intervals. The intervals live in a snapshot list, so
 * adding, editing or removing one recomposes the rows. Preview is enabled once at least one
 * interval exists. The name is trimmed and falls back to "My session" when blank. Each interval
 * passes through toDto on the way out.
 */
@Composable
private fun ManualBuilder(onBack: () -> Unit, onCreate: (String, List<WorkoutIntervalDto>) -> Unit) {
    var name by remember { mutableStateOf("My session") }
    val intervals = remember { mutableStateListOf<EditableInterval>() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        NavBar(
            title = "Build a session",
            leftText = "Back",
            onLeftClick = onBack,
            rightText = "Preview",
            rightEnabled = intervals.isNotEmpty(),
            onRightClick = {
                onCreate(name.trim().ifBlank { "My session" }, intervals.map { it.toDto() })
            },
        )
        Spacer(Modifier.height(16.dp))
        SectionHeader("Name")
        BigTextField(value = name, onValueChange = { name = it }, placeholder = "Session name", singleLine = true)
        Spacer(Modifier.height(16.dp))
        SectionHeader("Intervals")
        // Edits and removals address the list by the index captured during this composition.
        // onChange swaps in the edited copy at that position.
        intervals.forEachIndexed { index, interval ->
            IntervalEditorRow(
                interval = interval,
                onChange = { intervals[index] = it },
                onRemove = { intervals.removeAt(index) },
            )
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(6.dp))
        // Each tap appends an EditableInterval with its default values.
        TextButton(
            onClick = { intervals += EditableInterval() },
            content = { Text("+ Add interval") },
        )
    }
}

// A card row that edits one interval (minutes, start and end percentages) with a remove button.
@Composable
private fun IntervalEditorRow(
    interval: EditableInterval,
    onChange: (EditableInterval) -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(Color.White)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each edit builds a copy with one property changed and hands it up. The row keeps no
            // state of its own, so the typed text lives only in the parent list.
            SmallField("MIN", interval.minutes, Modifier.width(70.dp)) {
                onChange(interval.copy(minutes = it))
            }
            Spacer(Modifier.width(8.dp))
            SmallField("START %", interval.startPct, Modifier.width(84.dp)) {
                onChange(interval.copy(startPct = it))
            }
            Spacer(Modifier.width(8.dp))
            SmallField("END %", interval.endPct, Modifier.width(84.dp)) {
                onChange(interval.copy(endPct = it))
            }
            // The weighted spacer pushes the remove mark to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(
                text = "✕",
                color = indoreDestructive,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onRemove() }.padding(8.dp),
            )
        }
    }
}

// A caption above a single-line text field.
@Composable
private fun SmallField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {
    Column(modifier) {
        Text(label, style = IndoreType.dataLabel, color = plumSecondary)
        // Shows a Next key on the keyboard and uses the same colours as BigTextField through
        // fieldColors.
        OutlinedTextField(
            value = value, onValueChange = onChange,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            textStyle = IndoreType.body, colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Lays out the session before it is kept or ridden. When onRegenerate is null, the Regenerate card
 * is hidden. The name field is remembered without a key and seeded from data.name each time the
 * preview enters composition, since any regenerate passes through LOADING first.
 */
@Composable
private fun PreviewScreen(
    data: PreviewData,
    onBack: () -> Unit,
    onRegenerate: (() -> Unit)?,
    onSave: (name: String) -> Unit,
    onRideNow: (name: String) -> Unit
) {
    val name = remember { mutableStateOf(data.name) }
    Column(Modifier.fillMaxSize()) {
        // The preview scrolls on its own; the Save/Ride now pair stays pinned below so both
        // are always reachable regardless of how tall the interval list is.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp)) {
            // rightText is null, so NavBar puts a fixed spacer on the right and the empty click
            // handler is never wired.
            NavBar("Preview", "Back", onBack, null, false) {}
            Spacer(Modifier.height(16.dp))
            SectionHeader("Name")
            BigTextField(nameOf(name), { setName(name, it) }, "Session name", true)
            Spacer(Modifier.height(16.dp))
            SectionHeader("Overview")
            // The interval-shape graph, between Overview and the duration line.
            SessionPreview(data.intervals, height = 106.dp)
            Spacer(Modifier.height(6.dp))
            // A server total wins when present. Otherwise the intervals are summed; for example,
            // 300 + 1200 + 300 gives 1800 seconds, which is then formatted by
            // Formatting.durationCompact.
            val total = data.totalDuration ?: data.intervals.sumOf { it.durationSeconds }
            val intervalCount = SessionFormatting.intervalCountLine(data.intervals)
            Text(Formatting.durationCompact(total) + "  ·  " + intervalCount, color = plumSecondary,
                style = IndoreType.dataLabel)
            data.why?.let {
                Spacer(Modifier.height(16.dp))
                SectionHeader("Why this ride")
                Text(it, color = plumPrimary, style = IndoreType.body.copy(fontSize = 14.sp))
            }
            Spacer(Modifier.height(16.dp))
            SectionHeader("Intervals")
            // Authored per-interval descriptions, when present, are listed as bullets;
            // otherwise the live-style interval table is shown.
            val authoredNotes = data.intervalDescriptions
            if (authoredNotes != null && authoredNotes.isNotEmpty()) {
                authoredNotes.forEach { note ->
                    Text(
                        "• " + note,
                        color = plumPrimary,
                        style = IndoreType.body.copy(fontSize = 14.sp),
                        modifier = Modifier.padding(vertical = 2.dp)
                    )
                }
            } else {
                IntervalTable(data.intervals)
            }
            // Notes are shown only when description is present and not blank.
            data.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(16.dp))
                SectionHeader("Notes")
                Text(it, color = plumSecondary, style = IndoreType.body.copy(fontSize = 14.sp))
            }
            // When regeneration is offered, a Regenerate action sits under the preview.
            onRegenerate?.let {
                Spacer(Modifier.height(24.dp))
                Box(Modifier.fillMaxWidth().clip(cardRadius).background(Color.White)
                    .clickable(onClick = it).padding(horizontal = 14.dp, vertical = 12.dp)) {
                    Text("Regenerate", color = indorePrimary, style = IndoreType.body)
                }
                Spacer(Modifier.height(6.dp))
                Text("Not quite right? Try again with the same prompt.", color = hintGrey,
                    style = IndoreType.body.copy(fontSize = 13.sp))
            }
        }
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ShellPillButton("Save", { saveClicked(onSave, name, data) }, Modifier.weight(1f),
                background = Color(0xFFE8EAED), foreground = plumPrimary)
            ShellPillButton("Ride now", { rideNowClicked(onRideNow, name, data) },
                Modifier.weight(1f), background = indorePrimary)
        }
    }
}

private fun nameOf(state: MutableState<String>): String = state.value

private fun setName(state: MutableState<String>, value: String) {
    state.value = value
}

// The name is read when the button is pressed; a blank name falls back to the previewed one.
private fun saveClicked(onSave: (String) -> Unit, name: MutableState<String>, data: PreviewData) {
    onSave(nameOf(name).ifBlank { data.name })
}

private fun rideNowClicked(onRideNow: (String) -> Unit, name: MutableState<String>, data: PreviewData) {
    onRideNow(nameOf(name).ifBlank { data.name })
}

/**
 * A centred spinner with the message below it. It has no actions, so the only way out while
 * loading is system back.
 */
@Composable
private fun LoadingScreen(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = indorePrimary, strokeWidth = 2.dp)
        Spacer(Modifier.height(16.dp))
        Text(message, color = plumSecondary, style = IndoreType.body)
    }
}

/**
 * Places a left text button, the title between two equally weighted spacers, and an optional right
 * button. The right button's text turns grey when disabled. When rightText is null, onRightClick
 * is never attached.
 */
@Composable
private fun NavBar(
    title: String,
    leftText: String,
    onLeftClick: () -> Unit,
    rightText: String?,
    rightEnabled: Boolean,
    onRightClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onLeftClick, contentPadding = PaddingValues(0.dp)) {
            Text(leftText, color = plumSecondary)
        }
        Spacer(Modifier.weight(1f))
        Text(title, color = plumPrimary, style = IndoreType.heading)
        Spacer(Modifier.weight(1f))
        if (rightText != null) {
            TextButton(
                onClick = onRightClick,
                enabled = rightEnabled,
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(rightText, color = if (rightEnabled) indorePrimary else hintGrey)
            }
        } else {
            // Keeps the title centred when there is no right-hand action
            Spacer(Modifier.width(48.dp))
        }
    }
}

// This part of the session creation screen file holds the styled big text field and its colour set.

// Full-width outlined text field; multi-line fields start with three visible lines.
@Composable
private fun BigTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = false,
) {
    // When singleLine is false, the field grows beyond three lines as text is added, because no
    // maximum line count is set.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = IndoreType.body,
        placeholder = {
            Text(
                placeholder,
                color = hintGrey,
                style = IndoreType.body.copy(fontSize = 14.sp),
            )
        },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        colors = fieldColors(),
    )
}

/**
 * Shared by BigTextField and SmallField. Focus changes only the border and cursor colour; the text
 * and white container stay the same in both states.
 */
@Composable
private fun fieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = plumPrimary,
        unfocusedTextColor = plumPrimary,
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        cursorColor = indorePrimary,
        focusedBorderColor = indorePrimary,
        unfocusedBorderColor = Color(0x22254471),
    )

/**
 * Holds four remembered answers, defaulting to normal, 60, surprise and empty notes. Submitting
 * sends feel, minutes and flavor as separate fields and also repeats them inside the note text.
 */
@Composable
private fun QuizForm(
    repository: WorkoutRepository,
    onBack: () -> Unit,
    onSubmit: (SuggestSessionRequest) -> Unit,
) {
    var feel by remember { mutableStateOf("normal") }   // fresh | normal | heavy | wrecked
    var minutes by remember { mutableStateOf(60) }      // 30 | 45 | 60 | 90
    var flavor by remember { mutableStateOf("surprise") } // surprise | easy | hard | long_steady | threshold
    var notes by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar("Today's ride", "Back", onBack, null, false, {})
        Spacer(Modifier.height(16.dp))

        QuizSection("How's the body?") {
            PillChoice("Fresh", feel == "fresh") { feel = "fresh" }
            PillChoice("Normal", feel == "normal") { feel = "normal" }
            PillChoice("Heavy legs", feel == "heavy") { feel = "heavy" }
            PillChoice("Wrecked", feel == "wrecked") { feel = "wrecked" }
        }

        QuizSection("How long have you got?") {
            // The minute choices are fixed to these four values, and the default of 60 is among
            // them, so minutes always holds one of them.
            listOf(30, 45, 60, 90).forEach { m ->
                PillChoice("$m min", minutes == m, { minutes = m })
            }
        }

        QuizSection("Any requests?") {
            PillChoice("Surprise me", flavor == "surprise") { flavor = "surprise" }
            PillChoice("Keep it easy", flavor == "easy") { flavor = "easy" }
            PillChoice("Make it hurt", flavor == "hard") { flavor = "hard" }
            PillChoice("Long and steady", flavor == "long_steady") { flavor = "long_steady" }
            PillChoice("Threshold-ish", flavor == "threshold") { flavor = "threshold" }
        }

        SectionHeader("Anything it should know?")
        // Notes are capped at 280 characters; longer input is ignored.
        BigTextField(notes, { if (it.length <= 280) notes = it }, placeholder = "been sick, big weekend ride, knee's iffy")

        // Example: with the default choices and notes of "  knee's iffy ", the note becomes "Rider
        // asked for a session today: feel=normal, duration≤60 min, vibe=surprise. knee's iffy".
        // With blank notes, only the summary sentence is sent.
        Spacer(Modifier.height(20.dp))
        // Builds the request from the current choices. The note always
        // starts with a summary of the choices, followed by the trimmed free text only when it
        // isn't blank, joined by a single space.
        ShellPillButton(
            text = "Make it",
            onClick = {
                onSubmit(
                    SuggestSessionRequest(
                        feel = feel,
                        minutes = minutes,
                        flavor = flavor,
                        note = listOfNotNull(
                            "Rider asked for a session today: feel=$feel, duration≤$minutes min, vibe=$flavor.",
                            notes.trim().takeIf { it.isNotEmpty() },
                        ).joinToString(" "),
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            tint = indorePrimary,
        )
    }
}
