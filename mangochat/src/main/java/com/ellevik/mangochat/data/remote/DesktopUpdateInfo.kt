/*
 * Serializable desktop update record; notes and installers default to empty when missing.
 */
package com.ellevik.mangochat.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DesktopUpdateInfo(
    val version: String,
    val notes: String = "",
    val installers: Map<String, InstallerInfo> = emptyMap(),
)
