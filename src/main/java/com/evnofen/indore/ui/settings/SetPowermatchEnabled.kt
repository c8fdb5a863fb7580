/*
 * Passes the powermatch enabled flag straight to the settings store's setter, suspending while it
 * runs.
 */
package com.evnofen.indore.ui.settings

import com.evnofen.indore.data.SettingsStore

internal suspend fun SettingsStore.storePowermatchEnabled(enabled: Boolean) {
  setPowermatchEnabled(enabled)
}
