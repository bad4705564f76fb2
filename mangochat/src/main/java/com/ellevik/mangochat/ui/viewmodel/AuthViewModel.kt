/*
 * Exposes one read-only state for login and registration. Each call marks the state as loading and
 * runs the repository request in the view model's scope. When the request ends, it publishes a new
 * state with loading cleared and, on failure, a fixed message. clearError removes that message
 * afterwards.
 */
package com.ellevik.mangochat.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.repository.AuthRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(private val authRepo: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun login(email: String, password: String) {
        // A call made while a request is still running is ignored, so two requests never run side
        // by side.
        if (_state.value.isLoading) return
        // Replacing the whole state also drops any earlier error.
        _state.value = AuthUiState(isLoading = true)
        viewModelScope.launch {
            // Only the email is trimmed, and the password goes through as typed. On failure the
            // exception is printed to stdout, and the user sees only the fixed text.
            authRepo.login(email.trim(), password).fold(
                onSuccess = {
                    _state.value = AuthUiState(isLoading = false)
                },
                onFailure = { e ->
                    println("MangoChat login failed: ${e::class.java.name}: ${e.message}")
                    _state.value = AuthUiState(isLoading = false, error = "Неверный email или пароль")
                }
            )
        }
    }

    fun register(username: String, email: String, password: String, displayName: String) {
        // Login and registration share one isLoading flag, so a login still running also blocks
        // registration.
        if (_state.value.isLoading) return
        _state.value = AuthUiState(isLoading = true)
        viewModelScope.launch {
            authRepo.register(
                RegisterRequest(username.trim(), email.trim(), password, displayName.trim())
            ).fold(
                onSuccess = {
                    _state.value = AuthUiState(isLoading = false)
                },
                onFailure = { e ->
                    println("MangoChat register failed: ${e::class.java.name}: ${e.message}")
                    _state.value = AuthUiState(
                        isLoading = false,
                        error = "Не удалось зарегистрироваться. Возможно, имя или email уже заняты"
                    )
                }
            )
        }
    }

    fun clearError() {
        // copy keeps isLoading as it is, so clearing the error during a request leaves the loading
        // state in place.
        _state.value = _state.value.copy(error = null)
    }
}
