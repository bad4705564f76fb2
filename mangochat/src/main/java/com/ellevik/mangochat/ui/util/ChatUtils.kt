package com.ellevik.mangochat.ui.util

import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.User

/** Заголовок чата: имя группы или собеседника. */
fun Chat.titleFor(currentUserId: String): String {
    // A group with a blank name falls through to the member lookup.
    if (type == "group" && name.isNotBlank()) return name
    // Uses the first other member's non-blank display name, then their username, and finally the
    // chat name.
    return members.firstOrNull { it.id != currentUserId }
        ?.displayName?.takeIf { it.isNotBlank() }
        ?: members.firstOrNull { it.id != currentUserId }?.username
        ?: name
}

/** Имя для показа: отображаемое, а если оно пустое, то имя пользователя. */
val User.shownName: String get() = displayName.ifBlank { username }
