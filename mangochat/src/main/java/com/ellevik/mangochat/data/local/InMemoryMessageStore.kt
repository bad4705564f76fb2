/*
 * Keeps message rows in memory, keyed by message id, so inserting a row whose id already exists
 * replaces it instead of adding a duplicate. Reads filter by chat and sort by the millisecond key.
 */
package com.ellevik.mangochat.data.local

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * [MessageStore] backed by a `ConcurrentHashMap`; loses data on process death.
 */
class InMemoryMessageStore : MessageStore {

    private val messages = ConcurrentHashMap<String, MessageEntity>()

    /**
     * Rows that toEntity built from an unparsable timestamp carry 0, so they sort before all
     * others.
     */
    override suspend fun getByChat(chatId: String): List<MessageEntity> =
        messages.values.filter { it.chatId == chatId }.sortedBy { it.createdAtMillis }

    override suspend fun insertAll(messages: List<MessageEntity>) {
        messages.forEach { this.messages[it.id] = it }
    }

    override suspend fun insert(message: MessageEntity) {
        messages[message.id] = message
    }

    override suspend fun clearChat(chatId: String) {
        messages.entries.removeIf { it.value.chatId == chatId }
    }

    override suspend fun markRead(chatId: String, senderId: String, lastReadAt: String) {
        // An unparsable timestamp puts no limit on which messages are marked.
        val cutoff = runCatching { Instant.parse(lastReadAt).toEpochMilli() }
            .getOrDefault(Long.MAX_VALUE)
        // Swaps each matching entry for a copy whose status is "read". Only the given sender's
        // messages in that chat change.
        messages.entries.forEach { (id, e) ->
            if (e.chatId == chatId && e.senderId == senderId && e.status != "read" && e.createdAtMillis <= cutoff) {
                messages[id] = e.copy(status = "read")
            }
        }
    }
}
