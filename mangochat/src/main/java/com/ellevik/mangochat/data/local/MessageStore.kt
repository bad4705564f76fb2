package com.ellevik.mangochat.data.local

/**
 * Local (on-device) message cache.
 */
interface MessageStore {
    /**
     * Returned oldest first, ordered by createdAtMillis.
     */
    suspend fun getByChat(chatId: String): List<MessageEntity>

    /** Bulk insert/replace. */
    suspend fun insertAll(messages: List<MessageEntity>)

    /** Single insert/replace. */
    suspend fun insert(message: MessageEntity)

    /**
     * Deletes only the given chat's rows; other chats are untouched.
     */
    suspend fun clearChat(chatId: String)

    /**
     * Mark as read [chatId]'s messages from [senderId] created at/before
     * [lastReadAt] that are not yet read.
     */
    suspend fun markRead(chatId: String, senderId: String, lastReadAt: String)
}
