package com.ellevik.mangochat.data.prefs

/**
 * Times are minutes since midnight, e.g. 9 * 60 = 540.
 */
data class NotificationPrefs(
    val enabled: Boolean = false,
    val startMinutes: Int = 9 * 60, // 09:00 in minutes
    val endMinutes: Int = 18 * 60,  // 18:00 in minutes
)
