package com.evnofen.indore.net

import android.content.Context

/** The client's identity as the backend sees it. */
object ApiConfig {
    /** The installed app's versionName; "dev" (the clients' default) when the package has none. */
    fun versionName(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "dev"

    /** The `X-Client` header value sent with every backend request. */
    fun xClientValue(version: String): String = "indore-android/$version"
}
