/*
 * Renders a lazy-list row that passes the label "Debug log", the state's debugLogEnabled flag and
 * the toggle callback to ToggleRow.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DebugLogToggleItem(
    private val state: QaConsoleState,
    private val onToggleDebugLog: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ToggleRow("Debug log", state.debugLogEnabled, onToggleDebugLog)
    }
}
