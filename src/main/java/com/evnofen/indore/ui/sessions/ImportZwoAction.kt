package com.evnofen.indore.ui.sessions

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.evnofen.indore.data.WorkoutRepository

/**
 * Body of the import launcher's result callback — reads [uri] as text via
 * `ContentResolver`, hands it to [WorkoutRepository.importZwo], and stores an
 * error message on failure.
 */
internal class ImportZwoAction(
    private val importError: MutableState<String?>,
    private val context: Context,
    private val uri: Uri,
    private val repo: WorkoutRepository,
) {
    suspend operator fun invoke() {
        // Cleared first so that a successful import leaves no stale message.
        importError.value = null
        val text = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
        }.getOrNull()
        // Null covers both a read exception and openInputStream returning null. Blank files are
        // rejected before parsing.
        if (text.isNullOrBlank()) {
            importError.value = "Could not read that file."
            return
        }
        // A failure with no message falls back to the generic text.
        runCatching { repo.importZwo(text) }
            .onFailure { importError.value = it.message ?: "Import failed." }
    }
}

/** Runs [ImportZwoAction] for [uri]; returns its error message, or null when the import went through. */
internal suspend fun importSessions(context: Context, uri: Uri, repo: WorkoutRepository): String? {
    val error = mutableStateOf<String?>(null)
    ImportZwoAction(error, context, uri, repo)()
    return error.value
}
