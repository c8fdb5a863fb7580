/*
 * Lays out a session card's expanded details from the intervals and entity it is given. A trash
 * tap becomes a write to the shared confirmDelete flag, not a delete. Content is an extension on
 * AnimatedVisibilityScope, so it is called on an instance of this class from inside the card's
 * animated visibility block.
 */
package com.evnofen.indore.ui.sessions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evnofen.indore.core.data.WorkoutEntity
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.ui.common.SessionPreview
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.shell.ShellPillButton
import com.evnofen.indore.ui.theme.indorePrimary
import com.evnofen.indore.ui.theme.IndoreType

/**
 * Expanded body of a session card, shown inside `AnimatedVisibility` — the
 * zone preview, the optional description, the interval table, and a trash +
 * "Ride Now" row.
 */
internal class SessionCardContent(
    private val intervals: List<WorkoutIntervalDto>,
    private val entity: WorkoutEntity,
    private val onRide: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(12.dp))
            SessionPreview(intervals)
            // Blank or whitespace-only descriptions are skipped together with their leading
            // spacer, so the gap before the table stays a single 12dp spacer.
            entity.description?.takeIf { it.isNotBlank() }?.let { desc ->
                Spacer(Modifier.height(12.dp))
                Text(
                    text = desc,
                    color = plumSecondary,
                    style = IndoreType.body.copy(fontSize = 14.sp),
                )
            }
            Spacer(Modifier.height(12.dp))
            // This is the same list the preview uses, so both views show the same intervals.
            IntervalTable(intervals)
            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This only raises the flag; whoever observes confirmDelete decides whether
                // anything is deleted.
                TrashCircle(onClick = { confirmDelete.value = true })
                // The weighted spacer absorbs the leftover width, pushing Ride Now to the row's
                // end while the trash circle stays at the start.
                Spacer(Modifier.weight(1f))
                ShellPillButton(label = "Ride Now", onClick = onRide, color = indorePrimary)
            }
        }
    }
}
