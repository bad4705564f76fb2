package com.ellevik.mangochat.ui.util

/** ID открытого сейчас чата. */
object ActiveChatTracker {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads. Null means no chat
     * is open.
     */
    @Volatile var currentChatId: String? = null
}
