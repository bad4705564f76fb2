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
