package com.evnofen.indore.ui.sessions

import com.evnofen.indore.data.WorkoutRepository

/** Generates a session from [text] via [generate]. */
internal suspend fun generateOutcome(repository: WorkoutRepository, text: String): GenerationOutcome = generate(repository, text)
