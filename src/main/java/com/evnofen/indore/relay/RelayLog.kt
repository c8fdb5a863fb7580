package com.evnofen.indore.relay

/** Sink for relay warnings; [NONE] discards them. */
fun interface RelayLog {
    fun warn(message: String, data: Map<String, String>)

    companion object {
        // Shared no-op sink, so callers need not null-check a logger.
        val NONE: RelayLog = RelayLog { _, _ -> }
    }
}
