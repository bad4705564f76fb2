package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * Absolute URL of the stored file.
 */
@Serializable
data class UploadResponse(val url: String)
