package com.ellevik.mangochat.ui.viewmodel

/**
 * isSaved is one-shot: the screen reacts once, then calls consumeSaved.
 */
data class ProfileUiState(
    val isSaving: Boolean = false,
    val isSaved: Boolean = false,
    val error: String? = null
)
