/*
 * Declares one serializable message shape with type as its only required field; every other field
 * is nullable and defaults to null, so a message fills just the fields it needs.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Each optional property has a default, so kotlinx.serialization can decode input that omits it
 * and sets it to null instead of failing.
 */
@Serializable
data class WsMessage(
    val type: String,
    val clientId: String? = null,
    val chatId: String? = null,
    val text: String? = null,
    val imageUrl: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val fileUrl: String? = null,
    val typing: Boolean? = null,
    val userId: String? = null,
    val displayName: String? = null,
    val lastReadAt: String? = null,
    val message: Message? = null,
    val unreadCount: Int? = null,
    val error: String? = null,
    // Call signaling fields
    val callId: String? = null,
    val callType: String? = null,
    val callerId: String? = null,
    val callerName: String? = null,
    val sdp: SdpPayload? = null,
    val candidate: CandidatePayload? = null,
)
