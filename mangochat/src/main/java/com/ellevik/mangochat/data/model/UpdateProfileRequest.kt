/*
 * Pairs a display name with an avatar URL; both fields are required when decoding.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val displayName: String,
    val avatarUrl: String
)
