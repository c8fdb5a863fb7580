package com.evnofen.indore.ui.qa

/** Everything the QA console renders. */
data class QaConsoleState(
    val simEnabled: Boolean,
    val scenarios: List<String>,
    val engineStateLines: List<String>,
    val debugLogEnabled: Boolean,
    val logTail: List<String>,
    val apiBaseUrl: String,
)
