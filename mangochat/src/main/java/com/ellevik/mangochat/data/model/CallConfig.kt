/*
 * Wraps IceServer entries, which default to an empty list when missing from decoded input.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallConfig(
    val iceServers: List<IceServer> = emptyList()
)
