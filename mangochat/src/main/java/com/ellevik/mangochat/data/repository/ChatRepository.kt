package com.ellevik.mangochat.data.repository

import com.ellevik.mangochat.data.local.MessageStore
import com.ellevik.mangochat.data.local.toEntity
import com.ellevik.mangochat.data.local.toModel
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.remote.ApiService
import java.util.concurrent.ConcurrentHashMap

class ChatRepository(
    private val api: ApiService,
    private val messageStore: MessageStore,
) {
    suspend fun getChats() = api.getChats()
    suspend fun createPrivateChat(userId: String) = api.createPrivateChat(userId)
    suspend fun createGroupChat(name: String, memberIds: List<String>) = api.createGroupChat(name, memberIds)
    suspend fun searchUsers(query: String) = api.searchUsers(query)
    suspend fun getChat(chatId: String) = api.getChat(chatId)
    suspend fun getOrCreateSelfChat() = api.getOrCreateSelfChat()

    // Chats whose newest page has come from the network; a cache holding only messages saved from
    // the socket is not their history.
    private val fetched = ConcurrentHashMap.newKeySet<String>()

    // Returns cached messages unless the cache holds no fetched history, an older page is asked
    // for or a refresh is requested; otherwise fetches from the network and caches the result.
    suspend fun getMessages(chatId: String, limit: Int = 50, before: String? = null, refresh: Boolean = false): List<Message> {
        // The whole cache for the chat is read, so limit and before only apply when the network is
        // used.
        val local = messageStore.getByChat(chatId)
        // A non-empty cache of fetched history returns without any network call, and newer server
        // messages stay hidden until refresh is true. An older page (before) always comes from the
        // network.
        if (local.isNotEmpty() && chatId in fetched && before == null && !refresh) return local.map { it.toModel() }

        val remote = api.getMessages(chatId, limit, before)
        // Fetched messages are cached before they are returned, so the next call without refresh
        // serves them from the store.
        messageStore.insertAll(remote.map { it.toEntity() })
        if (before == null) fetched += chatId
        // The network list is returned as fetched, not read back from the store.
        return remote
    }

    // Saves a message into the local store
    suspend fun saveMessage(message: Message) {
        messageStore.insert(message.toEntity())
    }

    // Marks the chat's cached messages as read up to lastReadAt
    suspend fun refreshStatuses(chatId: String, currentUserId: String, lastReadAt: String) {
        // This changes only the local store; markChatRead is the call that reaches the server.
        messageStore.markRead(chatId, currentUserId, lastReadAt)
    }

    suspend fun clearChatCache(chatId: String) {
        fetched -= chatId
        messageStore.clearChat(chatId)
    }

    suspend fun sendMessage(chatId: String, text: String, imageUrl: String = "") =
        api.sendMessage(chatId, text, imageUrl)

    suspend fun markChatRead(chatId: String) = api.markChatRead(chatId)

    suspend fun uploadImage(bytes: ByteArray, filename: String, chatId: String? = null) =
        api.uploadImage(bytes, filename, chatId)

    suspend fun uploadFile(bytes: ByteArray, filename: String, chatId: String? = null, contentType: String = "application/octet-stream") =
        api.uploadFile(bytes, filename, chatId, contentType)

    suspend fun downloadFile(url: String) = api.downloadFile(url)

    suspend fun updateProfile(displayName: String, avatarUrl: String) = api.updateProfile(displayName, avatarUrl)
}
