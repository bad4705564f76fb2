/*
 * Holds one chat message for kotlinx serialization: text, image or file attachment, sender,
 * timestamp, status and read or delivery counts.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, chatId and senderId; any other missing field takes its default, such
 * as an empty string, zero or null.
 */
@Serializable
data class Message(
    val id: String,
    val chatId: String,
    val senderId: String,
    val sender: User? = null,
    val text: String = "",
    val imageUrl: String = "",
    val fileName: String = "",
    val fileSize: Long = 0,
    val fileUrl: String = "",
    val createdAt: String = "",
    val status: String = "",
    val readByCount: Int = 0,
    val deliveredByCount: Int = 0
)
