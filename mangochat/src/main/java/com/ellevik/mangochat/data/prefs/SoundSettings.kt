package com.ellevik.mangochat.data.prefs

import com.ellevik.mangochat.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Chat-sounds toggle stored on the user's account.
 *
 * Holds an [enabled] StateFlow derived from [SessionManager.state]; it follows
 * the session's user after a successful [set].
 */
class SoundSettings(
    private val api: ApiService,
    private val session: SessionManager,
    private val scope: CoroutineScope,
) {
    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /**
     * Any state other than Authenticated, or a user without a stored value, maps to sounds
     * enabled, so signing out resets the flag to true.
     */
    init {
        scope.launch {
            session.state.collect { s ->
                _enabled.value = (s as? SessionState.Authenticated)?.user?.soundsEnabled ?: true
            }
        }
    }

    /**
     * The flag is not changed optimistically; it updates only when the session takes the returned
     * user, and API failures come back as a failed Result.
     */
    suspend fun set(value: Boolean): Result<Unit> = runCatching {
        val updated = api.updateSounds(value)
        session.updateUser(updated)
    }
}
