/*
 * Serializable Android update record; size and notes fall back to defaults when missing.
 */
package com.ellevik.mangochat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AndroidUpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val url: String,
    val sha256: String,
    val size: Long = 0L,
    val notes: String = "",
)
