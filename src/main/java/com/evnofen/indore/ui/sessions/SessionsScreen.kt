/*
 * Renders the sessions tab from two separate sources: the repository's `library` flow decides
 * which sessions are shown, while a load state holder, written by `SessionsRefreshAction` on first
 * entry and on Retry, only matters while that list is empty. Import goes through the system
 * document picker into `importSessions`, and its message is kept in `importError`. Each saved
 * entity becomes a `SessionCard` that holds its own expanded and delete-confirmation flags. Ride
 * turns the entity into its wire form and then into a `SessionToRide` through `SessionMapping`.
 * Delete runs `SessionDeleteAction` only after the card's dialog is confirmed.
 */
package com.evnofen.indore.ui.sessions

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evnofen.indore.core.data.WorkoutEntity
import com.evnofen.indore.core.wire.WorkoutIntervalDto
import com.evnofen.indore.data.WorkoutRepository
import com.evnofen.indore.data.toResponse
import com.evnofen.indore.service.SessionToRide
import com.evnofen.indore.ui.common.ActionCard
import com.evnofen.indore.ui.common.CardDivider
import com.evnofen.indore.ui.common.CardGap
import com.evnofen.indore.ui.common.LightScreenScaffold
import com.evnofen.indore.ui.common.TwoLineEmptyState
import com.evnofen.indore.ui.common.ZoneBarStrip
import com.evnofen.indore.ui.common.cardRadius
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.shell.ShellPillButton
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreDestructive
import com.evnofen.indore.ui.theme.indorePrimary
import kotlinx.coroutines.launch

/**
 * Sessions tab: description, Import/Create cards, then saved sessions as
 * expandable cards with a structure preview, per-interval table, and a Ride action.
 *
 * The list is fed live from the repository library; refresh failures only
 * surface as an error while the list is empty.
 */
@Composable
fun SessionsScreen(
    repo: WorkoutRepository,
    onOpenCreate: () -> Unit,
    onRideSession: (SessionToRide) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Import, delete and retry jobs all run in this scope, so they are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starting from an empty list means the first frame always takes one of the empty-list
    // branches below, normally the spinner, until the flow emits.
    val library by repo.library.collectAsState(initial = emptyList())

    // The holder is kept as a `MutableState` object rather than a delegated var, so the holder
    // itself can be handed to `SessionsRefreshAction`; a `by` delegate would only expose its
    // current value.
    val loadStateHolder = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    val loadState by loadStateHolder
    var importError by remember { mutableStateOf<String?>(null) }

    // The first-entry effect and the Retry button both call this, and each call builds a new
    // action around the same holder and repository.
    suspend fun refresh() {
        SessionsRefreshAction(loadStateHolder, repo)()
    }

    // Keyed on `Unit`, so the refresh runs once each time the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    // `OpenDocument` hands back null when the picker is cancelled, and that case does nothing.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                // Clearing first hides an old message while the new import runs; whatever
                // `importSessions` returns, a message or null, then replaces it.
                importError = null
                importError =
                    importSessions(context, uri, repo)
            }
        }

    LightScreenScaffold(title = "Sessions", modifier = modifier) {
        Text(
            text =
                "Structure without the guilt trip. We all have our favorite sessions, and " +
                    "creating new ones is a piece of cake.",
            color = plumSecondary,
            style = IndoreType.body,
        )

        Spacer(modifier = Modifier.height(18.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ActionCard(
                title = "Import",
                subtitle = "Have ZWO workouts? Import and ride them.",
                selected = false,
                onClick = { importLauncher.launch(arrayOf("application/xml", "text/xml", "*/*")) },
                modifier = Modifier.weight(1f),
            )
            ActionCard(
                title = "Create",
                subtitle = "Use natural language to create a session.",
                selected = true,
                onClick = onOpenCreate,
                modifier = Modifier.weight(1f),
            )
        }

        importError?.let {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = it,
                color = indoreDestructive,
                style = IndoreType.body.copy(fontSize = 14.sp),
            )
        }

        Spacer(modifier = Modifier.height(22.dp))

        // Branch order matters: every loading or error branch also requires an empty library, so a
        // refresh failure while sessions are cached shows nothing. For example, three saved
        // sessions with an `Error` state still show three cards, while an empty library with the
        // same state shows the error and Retry.
        when {
            library.isEmpty() && loadState is LoadState.Loading -> LoadingRow()
            library.isEmpty() && loadState is LoadState.Error ->
                ErrorRow((loadState as LoadState.Error).message) {
                    scope.launch { refresh() }
                }
            library.isEmpty() ->
                TwoLineEmptyState(
                    line1 = "No saved sessions yet",
                    line2 = "Tap Create to make one.",
                )
            else ->
                // Keyed by id, so a card's open state stays with its session when one above is deleted.
                library.forEach { entity -> key(entity.id) {
                    // The card does not remove itself after a delete; it only disappears when
                    // `library` emits a list without it.
                    SessionCard(
                        entity = entity,
                        onDelete = { scope.launch { SessionDeleteAction(repo, entity)() } },
                        onRide = {
                            val wire = entity.toResponse()
                            onRideSession(
                                SessionMapping.sessionToRide(
                                    id = wire.id,
                                    name = wire.name,
                                    intervals = wire.intervals,
                                ),
                            )
                        },
                    )
                    // A gap follows every card, including the last one.
                    CardGap()
                } }
        }
    }
}

@Composable
private fun LoadingRow() {
    // A fixed 32 dp of vertical padding keeps the small spinner from collapsing the area where the
    // list will appear.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = indorePrimary,
            strokeWidth = 2.dp,
        )
    }
}

@Composable
private fun ErrorRow(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The message is shown as given; Retry below it goes back through the same refresh path as
        // the first load.
        Text(text = message, color = hintGrey, style = IndoreType.body)
        Spacer(modifier = Modifier.height(8.dp))
        TextButton(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
private fun SessionCard(
    entity: WorkoutEntity,
    onDelete: () -> Unit,
    onRide: () -> Unit,
) {
    // Both flags are local to the card and survive list changes only because the caller keys each
    // card by entity id.
    var expanded by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Recomputed only when `entity` changes by equality, so expanding or collapsing does not
    // repeat the conversion.
    val response = remember(entity) { entity.toResponse() }
    val intervals = response.intervals

    // `clip` comes before `background` and `clickable`, so the fill and ripple follow the rounded
    // shape. `clickable` comes before `padding`, so taps on the padded edge also toggle the card.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(cardRadius)
                .background(Color.White)
                .clickable { expanded = !expanded }
                .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = entity.name,
            style = IndoreType.heading.copy(fontSize = 17.sp),
            color = plumPrimary,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Duration comes from the stored total, not a sum of the intervals.
        Text(
            text = SessionFormatting.metaLine(entity.totalDuration, intervals),
            style = IndoreType.dataLabel,
            color = plumSecondary,
        )

        // Ride and the trash button live inside this section, so they can only be reached while
        // the card is expanded.
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Structure",
                    color = plumSecondary,
                    style = IndoreType.bodyEmphasised.copy(fontSize = 14.sp),
                )
                Spacer(modifier = Modifier.height(6.dp))
                ZoneBarStrip(
                    intervals = intervals,
                )

                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = "Intervals",
                    color = plumSecondary,
                    style = IndoreType.bodyEmphasised.copy(fontSize = 14.sp),
                )
                Spacer(modifier = Modifier.height(6.dp))
                IntervalTable(intervals)

                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ShellPillButton(
                        label = "Ride",
                        onClick = onRide,
                        modifier = Modifier.weight(1f),
                    )
                    // This only opens the confirmation dialog; nothing is deleted here.
                    TrashCircle(onClick = { confirmDelete = true })
                }
            }
        }
    }

    // Dismissing by tapping outside or pressing back clears the flag without calling `onDelete`.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text("Delete", color = indoreDestructive) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete session?") },
            text = { Text("This can't be undone.") },
        )
    }
}

@Composable
fun TrashCircle(onClick: () -> Unit) {
    // A 45 dp circle filled with the destructive colour at 12% alpha, with the symbol centred in
    // full colour.
    Box(
        modifier =
            Modifier
                .size(45.dp)
                .clip(CircleShape)
                .background(indoreDestructive.copy(alpha = 0.12f))
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "✕",
            color = indoreDestructive,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Per-interval rows of range and description, separated by dividers. */
@Composable
fun IntervalTable(intervals: List<WorkoutIntervalDto>) {
    // Rows are rebuilt only when the interval list changes by equality.
    val rows = remember(intervals) { SessionFormatting.intervalRows(intervals) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEachIndexed { index, row ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weights 1 and 1.4 give the range column about 42% of the width (1 / 2.4) and
                // the description the rest.
                Text(
                    text = row.range,
                    modifier = Modifier.weight(1f),
                    color = plumSecondary,
                    style = IndoreType.dataLabel,
                )
                Text(
                    text = row.description,
                    modifier = Modifier.weight(1.4f),
                    color = plumPrimary,
                    style = IndoreType.body.copy(fontSize = 14.sp),
                )
            }
            // Dividers go only between rows: with three rows, `lastIndex` is 2, so dividers follow
            // rows 0 and 1. An empty list draws nothing.
            if (index < rows.lastIndex) {
                CardDivider()
            }
        }
    }
}
