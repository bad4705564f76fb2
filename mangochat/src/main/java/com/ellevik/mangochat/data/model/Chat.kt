/*
 * Serializable chat record; when decoding, only id and type must be present, and the other fields
 * fall back to their defaults.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Chat(
    val id: String,
    val type: String,
    val name: String = "",
    val avatarUrl: String = "",
    val createdAt: String = "",
    val members: List<User> = emptyList(),
    val lastMessage: Message? = null,
    val unreadCount: Int = 0
)
