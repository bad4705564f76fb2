package com.ellevik.mangochat.data.local

import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.User
import java.time.Instant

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
        // Username and email are not stored, so a rebuilt sender always has them empty.
        User(id = senderId, username = "", email = "", displayName = senderName, avatarUrl = senderAvatar)
    } else {
        // A blank stored name is read as "no sender", so a sender whose display name was blank
        // also comes back null.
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
