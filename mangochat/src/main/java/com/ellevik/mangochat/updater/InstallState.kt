/*
 * A closed set of states an update install can be in, with data only where a stage needs it.
 */
package com.ellevik.mangochat.updater

sealed interface InstallState {
    data object Idle : InstallState
    data class Downloading(val progress: Float) : InstallState
    data object Done : InstallState
    data class Failed(val message: String) : InstallState
}
