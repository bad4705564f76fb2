package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * type is "offer" or "answer".
 */
@Serializable
data class SdpPayload(
    val type: String,
    val sdp: String
)
