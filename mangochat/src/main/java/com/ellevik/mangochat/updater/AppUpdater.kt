package com.ellevik.mangochat.updater

import com.ellevik.mangochat.data.remote.InstallerInfo
import com.ellevik.mangochat.data.remote.UpdateHttp
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Paths
import java.security.MessageDigest

/**
 * App-specific operations: locating the install dir, downloading the installer,
 * computing SHA-256, and launching the platform installer.
 */
object AppUpdater {

    /**
     * The directory containing MangoChat.exe. Starting from the parent of the
     * code source location, we walk up a few directories to find the one that
     * actually contains MangoChat.exe.
     */
    fun appDir(): File? {
        val location = AppUpdater::class.java.protectionDomain.codeSource?.location ?: return null
        val path = runCatching { Paths.get(location.toURI()) }.getOrNull() ?: return null
        var dir = path.toFile().parentFile
        // Looks in the starting folder and up to three parents, then gives up with null.
        repeat(4) {
            if (dir == null) return null
            if (File(dir, "MangoChat.exe").exists()) return dir
            dir = dir.parentFile
        }
        return null
    }

    /** Whether [appDir] lies under a "Program Files" directory. */
    fun isInstalledVersion(appDir: File?): Boolean =
        appDir?.absolutePath?.contains("Program Files", ignoreCase = true) == true

    /** Download an installer to [dest], reporting progress through [onProgress]. */
    suspend fun download(info: InstallerInfo, dest: File, onProgress: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            val resp = UpdateHttp.client.get(info.url) {
                // Progress is only reported when the total is known; for 50 of 200 bytes this
                // gives 0.25.
                onDownload { sent, total ->
                    if (total != null && total > 0) onProgress(sent.toFloat() / total)
                }
            }
            if (!resp.status.isSuccess()) error("HTTP ${resp.status.value}")
            // A missing length becomes 0, which turns off both progress reporting and the size
            // check.
            val total = resp.contentLength() ?: 0L
            resp.bodyAsChannel().let { ch ->
                dest.outputStream().use { out ->
                    val buf = ByteBuffer.allocate(64 * 1024)
                    val arr = ByteArray(buf.capacity())
                    var written = 0L
                    while (!ch.isClosedForRead) {
                        val n = ch.readAvailable(buf)
                        // -1 means the channel ended; 0 means nothing was ready yet and the loop
                        // tries again.
                        if (n == -1) break
                        if (n > 0) {
                            // readAvailable leaves the position after the new bytes; flip moves it
                            // back to 0 so get copies exactly those n bytes.
                            buf.flip()
                            buf.get(arr, 0, n)
                            // Make the whole buffer writable again for the next read.
                            buf.clear()
                            out.write(arr, 0, n)
                            written += n
                            if (total > 0) onProgress(written.toFloat() / total)
                        }
                    }
                }
            }
            // Checked only when the server sent a length; with no Content-Length any size is
            // accepted.
            if (total > 0 && dest.length() != total) error("Download size mismatch")
        }
    }

    /** SHA-256 hex digest of a file. */
    fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").let { md ->
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters
            // long.
            md.digest().joinToString("") { "%02x".format(it) }
        }

    /** Launch the MSI installer with a basic UI. */
    fun installMsInstaller(msiFile: File) {
        ProcessBuilder(
            "msiexec", "/i", msiFile.absolutePath, "/qb",
        ).redirectErrorStream(true).start()
    }

    /**
     * Replace the portable install in-place via a PowerShell helper script,
     * delete the zip, then relaunch the new app.
     */
    fun installPortable(appDir: File, zipFile: File) {
        val helper = File(System.getProperty("java.io.tmpdir"), "mangochat-update.ps1")
        val errLog = File(System.getProperty("java.io.tmpdir"), "mangochat-update.log")
        val dir = escape(appDir.absolutePath)
        val zip = escape(zipFile.absolutePath)
        val exe = escape(File(appDir, "MangoChat.exe").absolutePath)
        val script = """
            |Start-Sleep -Seconds 3
            |Stop-Process -Name 'MangoChat' -Force -ErrorAction SilentlyContinue
            |Start-Sleep -Seconds 1
            |Get-ChildItem -LiteralPath '$dir' -Force | Remove-Item -Recurse -Force -ErrorAction SilentlyContinue
            |Expand-Archive -LiteralPath '$zip' -DestinationPath '$dir' -Force
            |Remove-Item -LiteralPath '$zip' -Force -ErrorAction SilentlyContinue
            |Start-Process -FilePath '$exe'
            |
        """.trimMargin()
        helper.writeText(script)
        // Started without waiting, so the script keeps running after this app exits; its output
        // and errors go to the log file.
        ProcessBuilder(
            "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
            "-File", helper.absolutePath,
        ).redirectErrorStream(true).redirectOutput(errLog).start()
    }

    /**
     * Doubles single quotes so a path stays inside a PowerShell single-quoted literal, e.g. O'Neil
     * becomes O''Neil.
     */
    private fun escape(s: String) = s.replace("'", "''")
}
