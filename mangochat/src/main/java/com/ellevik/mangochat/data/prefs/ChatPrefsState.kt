/*
 * ChatPrefs builds this from the stored last chat id, which is empty when none is saved.
 */
package com.ellevik.mangochat.data.prefs

data class ChatPrefsState(
    val lastChatId: String = "",
)
