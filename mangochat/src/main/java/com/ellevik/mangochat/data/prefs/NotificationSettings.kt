/*
 * Stores a daily notification window in DataStore and decides whether a notification may be shown
 * now. prefs maps stored keys to NotificationPrefs. shouldNotify reads only the volatile current
 * snapshot, which changes solely through updateSnapshot or save.
 */
package com.ellevik.mangochat.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NotificationSettings(private val dataStore: DataStore<Preferences>) {

    companion object {
        val KEY_ENABLED = booleanPreferencesKey("schedule_enabled")
        val KEY_START = intPreferencesKey("schedule_start_minutes")
        val KEY_END = intPreferencesKey("schedule_end_minutes")
    }

    /**
     * Missing keys fall back to disabled and a window from 540 (09:00) to 1080 (18:00), in minutes
     * past midnight.
     */
    val prefs: Flow<NotificationPrefs> = dataStore.data.map { p ->
        NotificationPrefs(
            enabled = p[KEY_ENABLED] ?: false,
            startMinutes = p[KEY_START] ?: 9 * 60,
            endMinutes = p[KEY_END] ?: 18 * 60,
        )
    }

    @Volatile
    var current: NotificationPrefs = NotificationPrefs()
        private set

    fun updateSnapshot(value: NotificationPrefs) {
        current = value
    }

    fun shouldNotify(): Boolean {
        val p = current
        // With the schedule off, nothing is suppressed.
        if (!p.enabled) return true
        val now = LocalTime.now()
        val nowMin = now.hour * 60 + now.minute
        val s = p.startMinutes
        val e = p.endMinutes
        // The end is exclusive. When end precedes start the window wraps midnight: with 1320 to
        // 420, 23:00 (1380) passes and 08:00 (480) fails. Equal start and end give an empty
        // window.
        return if (s <= e) nowMin in s until e else nowMin >= s || nowMin < e
    }

    /**
     * All three keys are written in one edit.
     */
    suspend fun save(prefs: NotificationPrefs) {
        dataStore.edit {
            it[KEY_ENABLED] = prefs.enabled
            it[KEY_START] = prefs.startMinutes
            it[KEY_END] = prefs.endMinutes
        }
        // Refresh the in-memory snapshot once the write has completed.
        current = prefs
    }
}
