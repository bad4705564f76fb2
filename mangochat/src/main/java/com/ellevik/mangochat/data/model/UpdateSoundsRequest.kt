/*
 * Wraps one flag that turns sounds on or off, serializable via kotlinx.serialization.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSoundsRequest(
    val soundsEnabled: Boolean
)
