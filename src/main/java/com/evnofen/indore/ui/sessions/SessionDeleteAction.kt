/*
 * Invoking an instance suspends while the repository removes the workout with the entity's id, and
 * the caller receives no result or error signal.
 */
package com.evnofen.indore.ui.sessions

import com.evnofen.indore.core.data.WorkoutEntity
import com.evnofen.indore.data.WorkoutRepository

/** Deletes [entity]; a failed delete is ignored. */
internal class SessionDeleteAction(
    private val repo: WorkoutRepository,
    private val entity: WorkoutEntity,
) {
    suspend operator fun invoke() {
        runCatching { repo.delete(entity.id) }
    }
}
