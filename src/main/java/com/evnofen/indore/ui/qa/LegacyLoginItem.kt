/*
 * Renders a lazy-list row showing LegacyLogin and handing it the two-string login callback
 * unchanged.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LegacyLoginItem(
    private val onLogin: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LegacyLogin(onLogin)
    }
}
