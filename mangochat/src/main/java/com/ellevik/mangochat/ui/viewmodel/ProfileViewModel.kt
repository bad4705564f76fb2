/*
 * Keeps the profile screen's state in two flows: a ProfileUiState that save, uploadAvatar and
 * consumeSaved update, and a pending avatar URL that a successful upload sets and a successful
 * save clears. Logout is passed to the auth repository and changes neither flow.
 */
package com.ellevik.mangochat.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.data.prefs.SessionManager
import com.ellevik.mangochat.data.repository.AuthRepository
import com.ellevik.mangochat.data.repository.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val repo: ChatRepository,
    private val sessionManager: SessionManager,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ProfileUiState())
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()

    private val _pendingAvatarUrl = MutableStateFlow<String?>(null)
    val pendingAvatarUrl: StateFlow<String?> = _pendingAvatarUrl.asStateFlow()

    fun save(displayName: String, avatarUrl: String) {
        // A second call while a save is running is ignored, and the new state object replaces the
        // old one, so any earlier error or saved flag is dropped.
        if (_state.value.isSaving) return
        _state.value = ProfileUiState(isSaving = true)
        viewModelScope.launch {
            runCatching { repo.updateProfile(displayName, avatarUrl) }
                .onSuccess { user ->
                    sessionManager.updateUser(user)
                    _pendingAvatarUrl.value = null
                    _state.value = ProfileUiState(isSaved = true)
                }
                .onFailure {
                    _state.value = ProfileUiState(error = "Не удалось сохранить")
                }
        }
    }

    fun uploadAvatar(bytes: ByteArray) {
        // Uploads are not guarded, so several can run at once, and whichever finishes last sets
        // pendingAvatarUrl.
        viewModelScope.launch {
            // A failed upload shows an error; pendingAvatarUrl keeps its previous value.
            runCatching { repo.uploadImage(bytes, "avatar.jpg") }
                .onSuccess { _pendingAvatarUrl.value = it; _state.value = _state.value.copy(error = null) }
                .onFailure { _state.value = _state.value.copy(error = "Не удалось загрузить фото") }
        }
    }

    fun logout() {
        viewModelScope.launch { authRepository.logout() }
    }

    fun consumeSaved() {
        // Only isSaved changes here, while error and isSaving keep their current values.
        _state.value = _state.value.copy(isSaved = false)
    }
}
