/*
 * Carries message text plus an optional image URL, serializable via kotlinx.serialization.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val text: String,
    val imageUrl: String = ""
)
