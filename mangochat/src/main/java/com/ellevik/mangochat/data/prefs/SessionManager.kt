/*
 * Keeps the login token and a JSON-encoded user under two string keys in one preferences
 * DataStore, and maps them to a SessionState stream. save and clear set the volatile token copy
 * before the disk write. updateCurrentToken changes only that copy and writes nothing.
 */
package com.ellevik.mangochat.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.ellevik.mangochat.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Persists the auth token and the cached user to DataStore and exposes the
 * session as a Flow. [currentToken] is an in-memory copy of the token.
 */
class SessionManager(private val dataStore: DataStore<Preferences>) {

    /**
     * Ignoring unknown keys lets stored user JSON with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    var currentToken: String? = null
        private set

    val state: Flow<SessionState> = dataStore.data.map { prefs ->
        val token = prefs[KEY_TOKEN]
        val userJson = prefs[KEY_USER]
        // A user string that fails to decode becomes null, so the session reads as Unauthenticated
        // even when a token is stored.
        val user = userJson?.let { runCatching { json.decodeFromString<User>(it) }.getOrNull() }
        if (token != null && user != null) SessionState.Authenticated(user, token)
        else SessionState.Unauthenticated
    }

    /** Reads the stored token from DataStore. */
    suspend fun token(): String? = dataStore.data.first()[KEY_TOKEN]

    fun updateCurrentToken(token: String?) {
        currentToken = token
    }

    suspend fun save(token: String, user: User) {
        currentToken = token
        dataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_USER] = json.encodeToString(user)
        }
    }

    suspend fun updateUser(user: User) {
        dataStore.edit { it[KEY_USER] = json.encodeToString(user) }
    }

    suspend fun clear() {
        currentToken = null
        // This removes every key in this DataStore, not only the token and user keys.
        dataStore.edit { it.clear() }
    }

    private companion object {
        val KEY_TOKEN = stringPreferencesKey("token")
        val KEY_USER = stringPreferencesKey("user")
    }
}
