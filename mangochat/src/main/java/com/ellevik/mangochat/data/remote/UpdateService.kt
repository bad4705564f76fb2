package com.ellevik.mangochat.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Тонкая обёртка над прямыми GET-запросами к JSON-манифестам последних версий
 * для desktop и android.
 */
object UpdateService {
    private const val DESKTOP_URL = "https://downloads.example/desktop/latest.json"
    private const val ANDROID_URL = "https://downloads.example/android/latest.json"

    /**
     * Because expectSuccess is false, an error status is not raised by the client. It fails later,
     * when body() decodes the response.
     */
    suspend fun fetchDesktopUpdate(): DesktopUpdateInfo =
        UpdateHttp.client.get(DESKTOP_URL).body()

    suspend fun fetchAndroidUpdate(): AndroidUpdateInfo =
        UpdateHttp.client.get(ANDROID_URL).body()
}

// Версии вида "x.y.z" — сравниваем покомпонентно как числа.
fun isVersionNewer(manifest: String, current: String): Boolean {
    // Parts that are not numbers are dropped, and missing parts count as zero, so "1.2" equals
    // "1.2.0" and "1.10" is newer than "1.9".
    val m = manifest.split(".").mapNotNull { it.toLongOrNull() }
    val c = current.split(".").mapNotNull { it.toLongOrNull() }
    val len = maxOf(m.size, c.size)
    for (i in 0 until len) {
        val mi = m.getOrElse(i) { 0L }
        val ci = c.getOrElse(i) { 0L }
        if (mi != ci) return mi > ci
    }
    return false
}
