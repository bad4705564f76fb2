package com.ellevik.mangochat.updater

import com.ellevik.mangochat.build.Version
import com.ellevik.mangochat.data.remote.DesktopUpdateInfo
import com.ellevik.mangochat.data.remote.UpdateService
import com.ellevik.mangochat.data.remote.isVersionNewer
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Checks for a newer desktop build, and on request downloads the matching
 * installer and hands it to the AppUpdater:
 *  - installed copies → MSI installer
 *  - other copies → portable archive unpacked into the application folder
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
        // Guards against launching a second polling loop; the flag is never reset.
        if (started) return
        started = true
        scope.launch {
            while (true) {
                checkNow()
                delay(6 * 60 * 60_000L)            // re-check every 6 h while running
            }
        }
    }

    suspend fun checkNow() {
        // Checks are skipped while an install runs so the banner info it started from is not
        // replaced mid-download.
        if (installing) return
        // Network or parse failures are swallowed; the loop in start simply tries again on the
        // next cycle.
        runCatching {
            val info = UpdateService.fetchDesktopUpdate()
            // A dismissed version stays hidden, but any different newer version shows again; an
            // older or equal remote version leaves the current value untouched. The comparison is
            // against the running app version.
            if (info.version != dismissedVersion &&
                isVersionNewer(info.version, Version.VERSION)) {
                println("MangoChat: update available ${info.version}")
                _update.value = info
            }
        }
    }

    /** Hide the banner for this version; will re-show for a later one. */
    fun dismiss() {
        // Dismissing with nothing offered stores null, which clears any earlier dismissal.
        dismissedVersion = _update.value?.version
        _update.value = null
    }

    /**
     * Download the right installer for the install kind and hand off to
     * AppUpdater. [onExiting] is called once the installer has been handed off;
     * the caller uses it to quit the app.
     */
    fun install(onExiting: () -> Unit) {
        val info = _update.value ?: return
        // Guards against a double tap launching two downloads.
        if (installing) return
        installing = true
        scope.launch {
            try {
                val dir = AppUpdater.appDir()
                val msiInstall = AppUpdater.isInstalledVersion(dir)
                val key = if (msiInstall) "msi" else "portable"
                val installer = info.installers[key]
                if (installer == null) {
                    _installState.value = InstallState.Failed(
                        "Нет установщика для этой версии ($key)"
                    )
                    return@launch
                }

                val tempDir = File(System.getProperty("java.io.tmpdir"))
                val ext = if (msiInstall) "msi" else "zip"
                val dest = File(tempDir, "mangochat-update-${info.version}.$ext")
                // A leftover file from an earlier attempt at the same version is removed first, so
                // the hash check runs only on bytes fetched now.
                if (dest.exists()) dest.delete()

                _installState.value = InstallState.Downloading(0f)
                AppUpdater.download(installer, dest) { p ->
                    _installState.value = InstallState.Downloading(p)
                }

                // Both hashes are lowercased with Locale.ROOT so a hex digest in either case
                // compares equal regardless of the system locale.
                val expected = installer.sha256.lowercase(Locale.ROOT)
                val actual = AppUpdater.sha256(dest).lowercase(Locale.ROOT)
                // On mismatch the downloaded file is deleted and nothing is handed to AppUpdater.
                if (expected != actual) {
                    _installState.value = InstallState.Failed("Контрольная сумма не совпала")
                    dest.delete()
                    return@launch
                }

                if (msiInstall) {
                    AppUpdater.installMsInstaller(dest)
                } else {
                    // Only the portable path needs the folder; the MSI path proceeds even when
                    // appDir returns null.
                    if (dir == null) {
                        _installState.value = InstallState.Failed(
                            "Не удалось определить папку приложения"
                        )
                        return@launch
                    }
                    AppUpdater.installPortable(dir, dest)
                }
                _installState.value = InstallState.Done
                onExiting()
            } catch (e: Exception) {
                println("MangoChat update failed: $e")
                _installState.value = InstallState.Failed(
                    e.message ?: "Ошибка обновления"
                )
            } finally {
                // Cleared on every exit path, including early returns and exceptions, so a failed
                // attempt can be retried and checkNow resumes polling.
                installing = false
            }
        }
    }
}
