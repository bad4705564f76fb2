package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; soundsEnabled stays null when the server sends no value.
 */
@Serializable
data class User(
    val id: String,
    val username: String = "",
    val email: String = "",
    val displayName: String = "",
    val avatarUrl: String = "",
    val soundsEnabled: Boolean? = null
)
