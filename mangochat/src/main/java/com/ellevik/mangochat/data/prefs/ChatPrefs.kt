package com.ellevik.mangochat.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ChatPrefs(private val dataStore: DataStore<Preferences>) {
    companion object {
        val KEY_LAST_CHAT = stringPreferencesKey("last_chat_id")
    }

    @Volatile var current: ChatPrefsState = ChatPrefsState()
        private set

    /**
     * A missing key yields an empty lastChatId.
     */
    val prefs: Flow<ChatPrefsState> = dataStore.data.map { p ->
        ChatPrefsState(
            lastChatId = p[KEY_LAST_CHAT] ?: "",
        )
    }

    fun updateSnapshot(value: ChatPrefsState) { current = value }

    suspend fun saveLastChat(id: String) {
        dataStore.edit { it[KEY_LAST_CHAT] = id }
        // This runs only after edit returns, so if the write throws, the snapshot keeps its old
        // value.
        current = ChatPrefsState(lastChatId = id)
    }
}
