/*
 * Renders a lazy-list row that passes the console state's API base URL and the setter callback to
 * BaseUrlField.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BaseUrlItem(
    private val state: QaConsoleState,
    private val onSetBaseUrl: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        BaseUrlField(state.apiBaseUrl, onSetBaseUrl)
    }
}
