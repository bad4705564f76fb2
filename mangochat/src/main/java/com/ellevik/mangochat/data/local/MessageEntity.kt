/*
 * Defines the flat row that the local message store keeps, and converts between it and the domain
 * message. The sender's display name and avatar become plain string columns, and a partial user is
 * rebuilt from them on the way back.
 */
package com.ellevik.mangochat.data.local

import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.User
import java.time.Instant

/**
 * The store's markRead treats a status of "read" as already read and sets that exact string.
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

/** Domain [Message] -> persisted row. Flattens the embedded sender. */
fun Message.toEntity(): MessageEntity = MessageEntity(
    id = id,
    chatId = chatId,
    senderId = senderId,
    text = text,
    imageUrl = imageUrl,
    fileName = fileName,
    fileSize = fileSize,
    fileUrl = fileUrl,
    createdAt = createdAt,
    createdAtMillis = runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrDefault(0L),
    senderName = sender?.displayName.orEmpty(),
    senderAvatar = sender?.avatarUrl.orEmpty(),
    status = status,
)

/** Persisted row -> domain [Message], rebuilding the sender when we stored one. */
fun MessageEntity.toModel(): Message = Message(
    id = id,
    chatId = chatId,
    senderId = senderId,
    sender = if (senderName.isNotBlank()) {
        // The rebuilt user has an empty username and email, because only the name and avatar are
        // stored. A blank display name yields a null sender even when an avatar was stored.
        User(id = senderId, username = "", email = "", displayName = senderName, avatarUrl = senderAvatar)
    } else {
        null
    },
    text = text,
    imageUrl = imageUrl,
    fileName = fileName,
    fileSize = fileSize,
    fileUrl = fileUrl,
    createdAt = createdAt,
    status = status,
)
