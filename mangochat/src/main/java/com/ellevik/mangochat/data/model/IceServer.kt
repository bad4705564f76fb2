package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * STUN servers come without credentials, so username and credential default to empty.
 */
@Serializable
data class IceServer(
    val urls: List<String> = emptyList(),
    val username: String = "",
    val credential: String = ""
)
