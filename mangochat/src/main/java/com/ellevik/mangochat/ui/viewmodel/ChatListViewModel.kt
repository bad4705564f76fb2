/*
 * Holds the chat list and a loading flag for the UI, filling the list through refresh at
 * construction and after each "message.new" socket event. For such an event the message is saved
 * first, then a chime plays if it came from another user in a chat other than the active one.
 */
package com.ellevik.mangochat.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.data.repository.AuthRepository
import com.ellevik.mangochat.data.repository.ChatRepository
import com.ellevik.mangochat.ui.util.ActiveChatTracker
import com.ellevik.mangochat.ui.util.MessageChime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatListViewModel(
    private val repo: ChatRepository,
    private val authRepository: AuthRepository,
    private val wsEvents: SharedFlow<WsMessage>,
    private val myUserId: String
) : ViewModel() {

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    val chats: StateFlow<List<Chat>> = _chats.asStateFlow()

    /**
     * Starts true so the screen shows loading before the first refresh finishes.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            wsEvents.collect { event ->
                if (event.type == "message.new") {
                    val msg = event.message
                    msg?.let { repo.saveMessage(it) }
                    msg?.takeIf { it.senderId != myUserId }?.let { incoming ->
                        if (incoming.chatId != ActiveChatTracker.currentChatId) MessageChime.play()
                    }
                    // Every new message reloads the whole list, so isLoading briefly turns true
                    // again.
                    refresh()
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _isLoading.value = true
            // On any failure the previous list is kept, and isLoading is still cleared below.
            runCatching {
                val remote = repo.getChats()
                // Make sure the user's own "self" chat is always listed, first in line
                if (remote.none { it.type == "self" }) listOf(repo.getOrCreateSelfChat()) + remote
                else remote
            }.onSuccess { _chats.value = it }
            _isLoading.value = false
        }
    }

    /**
     * Runs in viewModelScope, so it is cancelled if this ViewModel is cleared first.
     */
    fun logout() {
        viewModelScope.launch { authRepository.logout() }
    }
}
