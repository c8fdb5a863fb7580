package com.evnofen.indore.ui.sessions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.net.NotLoggedInException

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

/** Where the library refresh stands. */
internal sealed interface LoadState {
    /** A refresh is running. */
    data object Loading : LoadState

    /** The last refresh went through. */
    data object Loaded : LoadState

    /** The last refresh failed with [message]. */
    data class Error(val message: String) : LoadState
}

/** Refreshes the library from the server and records the outcome in [state]. */
internal suspend fun refresh(state: MutableState<LoadState>, repo: WorkoutRepository) {
    var loadState by state
    // Resetting to Loading first makes a retry show the spinner again, but only while the
    // library is empty, because the list takes precedence below.
    loadState = LoadState.Loading
    loadState =
        runCatching { repo.refresh() }
            .fold(
                onSuccess = { LoadState.Loaded },
                onFailure = {
                    LoadState.Error(
                        if (it is NotLoggedInException) "Not signed in" else "Could not load sessions",
                    )
                },
            )
}
