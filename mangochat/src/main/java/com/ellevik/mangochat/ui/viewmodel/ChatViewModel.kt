/*
 * Holds the state of one open chat: its header, its message list and who is typing, each exposed
 * as a read-only flow. init must run first, because every send method returns early while no chat
 * id is set. init loads the chat and its latest 50 messages, marks the chat read, then starts one
 * collector on the socket's event stream. That collector merges new messages, read receipts and
 * typing signals into the state. The send methods only push frames over the socket (uploading
 * bytes first for images and files), so the list changes only when the server sends a
 * "message.new" event back.
 */
package com.ellevik.mangochat.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.data.remote.WsClient
import com.ellevik.mangochat.data.repository.ChatRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(private val repo: ChatRepository, private val ws: WsClient) : ViewModel() {
    private val _chat = MutableStateFlow<Chat?>(null); val chat: StateFlow<Chat?> = _chat.asStateFlow()
    private val _messages = MutableStateFlow<List<Message>>(emptyList()); val messages: StateFlow<List<Message>> = _messages.asStateFlow()
    /**
     * Maps a user id to a display name. An id is added when typing is true and removed for any
     * other value, including null.
     */
    private val _typingUsers = MutableStateFlow<Map<String, String>>(emptyMap()); val typingUsers: StateFlow<Map<String, String>> = _typingUsers.asStateFlow()

    private var chatId: String? = null
    private var currentUserId: String = ""
    private var wsJob: Job? = null
    private var loadJob: Job? = null

    fun init(chatId: String, currentUserId: String) {
        // Repeated calls for the same chat and user return here, so they neither reload the chat
        // nor restart the socket collector.
        if (this.chatId == chatId && this.currentUserId == currentUserId) return
        this.chatId = chatId; this.currentUserId = currentUserId
        // The previous chat's load is cancelled, so it cannot land in this chat's state.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            runCatching { repo.getChat(chatId) }.onSuccess { _chat.value = it }
            // Each step is wrapped on its own, so a failed header fetch still lets the messages
            // load and the chat be marked read.
            runCatching { repo.getMessages(chatId, 50, refresh = true) }.onSuccess { _messages.value = it }
            runCatching { repo.markChatRead(chatId) }
        }
        observeWs(chatId)
    }

    private fun observeWs(chatId: String) {
        wsJob?.cancel()
        wsJob = viewModelScope.launch {
            ws.events.collect { event ->
                when (event.type) {
                    "message.new" -> {
                        val msg = event.message ?: return@collect
                        if (msg.chatId == chatId) {
                            // A known id replaces its entry in place and keeps its position; an
                            // unknown id is appended at the end.
                            val exists = _messages.value.any { it.id == msg.id }
                            _messages.update { list -> if (exists) list.map { if (it.id == msg.id) msg else it } else list + msg }
                            repo.saveMessage(msg)
                            // Only new messages from other users mark the chat read, so updates
                            // and the user's own messages do not trigger it.
                            if (msg.senderId != currentUserId && !exists) runCatching { repo.markChatRead(chatId) }
                        }
                    }
                    "message.read" -> {
                        if (event.chatId != chatId) return@collect
                        val readAt = event.lastReadAt
                        if (!readAt.isNullOrBlank()) {
                            // Own messages created up to the read timestamp become "read"
                            _messages.update { list -> list.map { m -> if (m.senderId == currentUserId && m.status != "read" && m.createdAt <= readAt) m.copy(status = "read") else m } }
                            repo.refreshStatuses(chatId, currentUserId, readAt)
                        }
                    }
                    "typing" -> {
                        if (event.chatId != chatId) return@collect
                        val uid = event.userId ?: return@collect
                        val name = event.displayName ?: "Кто-то"
                        _typingUsers.update { m -> if (event.typing == true) m + (uid to name) else m - uid }
                    }
                }
            }
        }
    }

    fun sendText(text: String) {
        val id = chatId ?: return
        // Whitespace-only text is dropped; other text is sent trimmed, so "  hi " goes out as
        // "hi".
        if (text.trim().isEmpty()) return
        viewModelScope.launch { ws.send(WsMessage(type = "message.send", chatId = id, text = text.trim())) }
    }

    fun uploadAndSend(bytes: ByteArray) {
        val id = chatId ?: return
        // If the upload fails, the error is swallowed and no message is sent.
        viewModelScope.launch { runCatching { repo.uploadImage(bytes, "photo.jpg", id) }.getOrNull()?.let { sendImage(it) } }
    }

    private fun sendImage(url: String) {
        val id = chatId ?: return
        viewModelScope.launch { ws.send(WsMessage(type = "message.send", chatId = id, imageUrl = url)) }
    }

    fun uploadAndSendFile(bytes: ByteArray, fileName: String) {
        val id = chatId ?: return
        viewModelScope.launch {
            val url = runCatching { repo.uploadFile(bytes, fileName, id) }.getOrNull() ?: return@launch
            // fileSize is the length of the local byte array.
            ws.send(WsMessage(type = "message.send", chatId = id, fileName = fileName, fileSize = bytes.size.toLong(), fileUrl = url))
        }
    }

    /**
     * Returns null on any failure instead of throwing.
     */
    suspend fun downloadFile(url: String): ByteArray? = runCatching { repo.downloadFile(url) }.getOrNull()

    fun sendTyping(typing: Boolean) {
        val id = chatId ?: return
        viewModelScope.launch { ws.send(WsMessage(type = "typing", chatId = id, typing = typing)) }
    }

    override fun onCleared() { wsJob?.cancel(); super.onCleared() }
}
