package com.evnofen.indore.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Battery-optimization exemption helpers.
 *
 * Pure query/command helpers, no UI: the app layer decides *when* to prompt
 * (see [BatteryOptimizationPrompt]) and fires the request intent itself.
 */
object BatteryOptimization {

    /**
     * True when the OS has already exempted this app from battery optimization.
     * False when the power service is unavailable.
     */
    fun isIgnoring(context: Context): Boolean {
        // The as? cast yields null rather than throwing when the service is missing, so the check
        // reports false instead of crashing.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Intent that pops the system "allow background activity?" dialog for this
     * app. The app launches it (e.g. via `startActivity`).
     */
    fun requestExemptionIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The request action reads the target app from this package: URI.
            data = Uri.parse("package:${context.packageName}")
        }
}
