package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.wire.SuggestSessionRequest
import com.evnofen.indore.data.WorkoutRepository

/** Requests a suggested session for [request] via [suggest]. */
internal suspend fun suggestOutcome(repository: WorkoutRepository, request: SuggestSessionRequest): GenerationOutcome =
    suggest(repository, request)
