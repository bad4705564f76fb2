package com.ellevik.mangochat.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persisted theme preference. Exposes both a Flow for observation and a
 * synchronously-readable snapshot.
 */
class ThemeSettings(private val dataStore: DataStore<Preferences>) {

    private companion object {
        val KEY_MODE = stringPreferencesKey("mode")
    }

    /**
     * A missing or unrecognised stored name falls back to DARK rather than throwing.
     */
    val mode: Flow<ThemeMode> = dataStore.data.map { prefs ->
        prefs[KEY_MODE]
            ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
            ?: ThemeMode.DARK
    }

    // Last known mode, set by [updateSnapshot] and [save]; readable synchronously.
    @Volatile
    var current: ThemeMode = ThemeMode.DARK
        private set

    fun updateSnapshot(value: ThemeMode) { current = value }

    /**
     * The snapshot changes only after the write completes, so a failed edit leaves current
     * unchanged.
     */
    suspend fun save(value: ThemeMode) {
        dataStore.edit { it[KEY_MODE] = value.name }
        current = value
    }
}
