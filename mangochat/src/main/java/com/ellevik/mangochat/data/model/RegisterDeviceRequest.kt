/*
 * Request body that holds a single device token for registration.
 */
package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterDeviceRequest(val token: String)
