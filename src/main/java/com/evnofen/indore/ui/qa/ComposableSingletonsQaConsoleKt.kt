package com.evnofen.indore.ui.qa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Fixed header and section-label items of the QA console list.
internal object ComposableSingletonsQaConsoleKt {
    /**
     * Each label lambda is built once in this object, so every list item and recomposition reuses
     * the same instance instead of allocating a new one.
     */
    val lambda1: @Composable LazyItemScope.() -> Unit = { Header("QA CONSOLE") }
    val lambda2: @Composable LazyItemScope.() -> Unit = { SectionLabel("RIDE CONTROL") }
    val lambda3: @Composable LazyItemScope.() -> Unit = { SectionLabel("SCENARIOS") }
    val lambda4: @Composable LazyItemScope.() -> Unit = { SectionLabel("ENGINE STATE") }
    val lambda5: @Composable LazyItemScope.() -> Unit = { SectionLabel("LOG TAIL") }
    val lambda6: @Composable LazyItemScope.() -> Unit = { SectionLabel("LEGACY LOGIN (emulator e2e)") }
    val lambda7: @Composable LazyItemScope.() -> Unit = { SectionLabel("API BASE URL") }
}
