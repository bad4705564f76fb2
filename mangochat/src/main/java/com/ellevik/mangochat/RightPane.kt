/*
 * Closed set of right-pane contents; only Chat carries data, a chat id.
 */
package com.ellevik.mangochat

sealed interface RightPane {
    data object Empty : RightPane
    data class Chat(val chatId: String) : RightPane
    data object NewChat : RightPane
    data object Profile : RightPane
    data object Notifications : RightPane
}
