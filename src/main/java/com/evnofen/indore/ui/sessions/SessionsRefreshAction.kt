package com.evnofen.indore.ui.sessions

import androidx.compose.runtime.MutableState

import com.evnofen.indore.data.WorkoutRepository

/** Reloads the session list into [loadState]. */
internal class SessionsRefreshAction(
    private val loadState: MutableState<LoadState>,
    private val repo: WorkoutRepository,
) {
    /**
     * Suspends, so it must run in a coroutine. Results land in loadState.
     */
    suspend operator fun invoke() {
        refresh(loadState, repo)
    }
}
