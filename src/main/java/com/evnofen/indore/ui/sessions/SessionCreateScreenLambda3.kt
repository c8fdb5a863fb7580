package com.evnofen.indore.ui.sessions

import androidx.compose.runtime.MutableState
import com.evnofen.indore.data.WorkoutRepository
import kotlinx.coroutines.CoroutineScope

/** Lambda to handleInput */
internal class SessionCreateScreenLambda3(
    private val state: MutableState<CreateState>,
    private val repository: WorkoutRepository,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state1: MutableState<CreateState>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<PreviewData>,
    private val state5: MutableState<String?>
) : Function1<String, Unit> {
    /**
     * Forwards every captured value to handleInput in the same order as the constructor, so
     * reordering the parameters silently swaps which state each argument fills.
     */
    override fun invoke(p1: String) = handleInput(state, repository, scope, state1, state2, state3, state4, state5, p1)
}
