/*
 * Serializable record of a candidate string with its SDP mid and line index.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when sdpMid or sdpMLineIndex is absent.
 */
@Serializable
data class CandidatePayload(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int = 0
)
