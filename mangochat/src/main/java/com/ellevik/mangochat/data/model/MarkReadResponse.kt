package com.ellevik.mangochat.data.model

import kotlinx.serialization.Serializable

/**
 * A missing unread field decodes as 0 rather than failing.
 */
@Serializable
data class MarkReadResponse(val unread: Int = 0)
