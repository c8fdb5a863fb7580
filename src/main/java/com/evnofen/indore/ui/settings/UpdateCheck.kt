/*
 * Decodes a latest-release body into a Release, then isUpdateAvailable compares its versionCode
 * with the installed build, accepting parse's null result.
 */
package com.evnofen.indore.ui.settings

import com.evnofen.indore.core.wire.wireJson
import kotlinx.serialization.Serializable

/**
 * Parses the latest-release metadata from the backend and compares its version code
 * against the installed build.
 */
internal object UpdateCheck {
    internal const val LATEST_URL: String =
        "https://api.app.example/api/v1/android-releases/latest.json"

    @Serializable
    internal data class Release(
        val versionName: String,
        val versionCode: Long,
        val apkUrl: String,
    )

    /**
     * Null, blank or undecodable bodies all yield null; runCatching turns decode exceptions into
     * null.
     */
    fun parse(body: String?): Release? =
        body
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { wireJson.decodeFromString<Release>(it) }.getOrNull() }

    /**
     * A null release gives false, and the check is strictly greater, so an equal code such as 42
     * against 42 is no update.
     */
    fun isUpdateAvailable(
        currentVersionCode: Long,
        release: Release?,
    ): Boolean = release != null && release.versionCode > currentVersionCode
}
