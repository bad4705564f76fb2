/*
 * Serializable installer record holding a URL, SHA-256 string and size.
 */
package com.ellevik.mangochat.data.remote

import kotlinx.serialization.Serializable

/**
 * Size defaults to zero when the decoded JSON omits it.
 */
@Serializable
data class InstallerInfo(
    val url: String,
    val sha256: String,
    val size: Long = 0
)
