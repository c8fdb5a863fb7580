/*
 * Holds the QA console's title and section captions as ready-made list-item content lambdas. Each
 * one calls Header or SectionLabel with a fixed string, and QaConsole passes them directly as item
 * content.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Fixed header and section-label items of the QA console list.
internal object QaConsoleLabels {
    /**
     * Each label lambda is built once in this object, so every list item and recomposition reuses
     * the same instance instead of allocating a new one.
     */
    val header: @Composable LazyItemScope.() -> Unit = { Header("QA CONSOLE") }
    val rideControlLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("RIDE CONTROL") }
    val scenariosLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("SCENARIOS") }
    val engineStateLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("ENGINE STATE") }
    val logTailLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("LOG TAIL") }
    /**
     * SectionLabel passes its text to Text unchanged, so the mixed-case part in parentheses shows
     * exactly as written.
     */
    val legacyLoginLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("LEGACY LOGIN (emulator e2e)") }
    val apiBaseUrlLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("API BASE URL") }
}
