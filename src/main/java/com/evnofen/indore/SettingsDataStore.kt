package com.evnofen.indore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences file, behind [com.evnofen.indore.data.SettingsStore]. The delegate
 * keeps a single DataStore per process, as DataStore requires for a file.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore("settings")
