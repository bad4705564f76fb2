package com.ellevik.mangochat.data.local

/**
 * Flat, nullable-free row; empty strings stand for absent sender, image or file fields.
 */
data class MessageEntity(
    val id: String,
    val chatId: String,
    val senderId: String,
    val text: String,
    val imageUrl: String,
    val fileName: String,
    val fileSize: Long,
    val fileUrl: String,
    val createdAt: String,        // ISO timestamp
    val createdAtMillis: Long,    // epoch millis — ascending sort key
    val senderName: String,
    val senderAvatar: String,
    val status: String,
)
