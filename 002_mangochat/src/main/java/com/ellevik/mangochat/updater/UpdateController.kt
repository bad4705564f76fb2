package com.ellevik.mangochat.updater

import com.ellevik.mangochat.build.Version
import com.ellevik.mangochat.data.remote.DesktopUpdateInfo
import com.ellevik.mangochat.data.remote.UpdateService
import com.ellevik.mangochat.data.remote.isVersionNewer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Desktop in-app updater state machine. Polls the backend on a cadence,
 * surfaces new versions via [update], and downloads + launches the installer
 * on [install].
 */
class UpdateController(private val scope: CoroutineScope) {

    private val _update = MutableStateFlow<DesktopUpdateInfo?>(null)
    val update: StateFlow<DesktopUpdateInfo?> = _update.asStateFlow()

    private val _installState = MutableStateFlow<InstallState>(InstallState.Idle)
    val installState: StateFlow<InstallState> = _installState.asStateFlow()

    private var started = false
    private var dismissedVersion: String? = null
    private var installing = false

    /** Start periodic checks (immediately, then every 6 hours). Idempotent. */
    fun start() {
        // A second call must not start another polling loop.
        if (started) return
        started = true
        scope.launch {
            checkNow()
            while (true) {
                delay(TimeUnit.HOURS.toMillis(6))
                checkNow()
            }
        }
    }

    suspend fun checkNow() {
        // Skipped while an installer is running, so a background poll cannot replace the version
        // being installed.
        if (installing) return
        runCatching {
            val info = UpdateService.fetchDesktopUpdate()
            // A version the user dismissed is never offered again until a different newer version
            // appears; the comparison is against the running app version.
            if (info.version != dismissedVersion && isVersionNewer(info.version, Version.VERSION)) {
                _update.value = info
            }
        }
        // Silently ignore errors — next check will try again.
    }

    fun dismiss() {
        // Dismissing with nothing offered stores null, which clears any earlier dismissal.
        dismissedVersion = _update.value?.version
        _update.value = null
    }

    /**
     * Download the installer, then launch it and hand control to [onExiting],
     * which the caller uses to quit the app.
     */
    fun install(onExiting: () -> Unit) {
        val info = _update.value ?: return
        // Guards against a double tap launching two downloads; installing is never reset here, so
        // later checks stay off.
        if (installing) return
        installing = true
        scope.launch {
            installUpdate(info, this@UpdateController, onExiting)
        }
    }
}
