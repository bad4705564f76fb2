/*
 * Holds the login and registration state: whether a request is running and an optional error
 * message.
 */
package com.ellevik.mangochat.ui.viewmodel

data class AuthUiState(
    val isLoading: Boolean = false,
    val error:     String? = null
)
