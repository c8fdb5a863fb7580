package com.evnofen.indore.core.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A single client debug-log entry.
 *
 * [data] is free-form so callers can attach category-specific fields; this type performs
 * no sanitisation.
 *
 * [level] is one of [LEVEL_INFO] / [LEVEL_WARN] / [LEVEL_ERROR];
 * [cat] is one of [CAT_AUTH] / [CAT_RIDE] / [CAT_WS] / [CAT_BG] / [CAT_RELAY] / [CAT_API].
 */
@Serializable
data class DebugLogEntry(
    val ts: String,
    val level: String,
    val cat: String,
    val msg: String,
    val data: JsonObject? = null,
) {
    /**
     * level and cat are plain Strings, so nothing enforces these values; deserialising accepts any
     * text.
     */
    companion object {
        const val LEVEL_INFO = "info"
        const val LEVEL_WARN = "warn"
        const val LEVEL_ERROR = "error"

        /**
         * These strings are serialised as-is, so renaming one changes the wire value.
         */
        const val CAT_AUTH = "auth"
        const val CAT_RIDE = "ride"
        const val CAT_WS = "ws"
        const val CAT_BG = "bg"
        const val CAT_RELAY = "relay"
        const val CAT_API = "api"
    }
}
