/*
 * Builds the app's shared services once: file-backed preference stores, one Ktor HTTP client, the
 * API and repositories, the websocket client and the call manager. Creating the container starts
 * collectors on its scope that copy each stored preference flow into an in-memory snapshot and
 * keep the session token current. After that, startWs and stopWs run or cancel a single websocket
 * job.
 */
package com.ellevik.mangochat.di

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import com.ellevik.mangochat.call.CallManager
import com.ellevik.mangochat.data.local.InMemoryMessageStore
import com.ellevik.mangochat.data.prefs.ChatPrefs
import com.ellevik.mangochat.data.prefs.NotificationSettings
import com.ellevik.mangochat.data.prefs.SessionManager
import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.data.prefs.SoundSettings
import com.ellevik.mangochat.data.prefs.ThemeSettings
import com.ellevik.mangochat.data.remote.ApiService
import com.ellevik.mangochat.data.remote.WsClient
import com.ellevik.mangochat.data.repository.AuthRepository
import com.ellevik.mangochat.data.repository.ChatRepository
import com.ellevik.mangochat.updater.UpdateController
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class AppContainer {

    /**
     * SupervisorJob means one failing child, such as a collector or the websocket run, does not
     * cancel its siblings or the scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Each name maps to its own file, so "session" is stored as
     * ~/.mangochat/session.preferences_pb.
     */
    val sessionManager: SessionManager = SessionManager(dataStore("session"))
    val notificationSettings: NotificationSettings = NotificationSettings(dataStore("notifications"))
    val themeSettings: ThemeSettings = ThemeSettings(dataStore("theme"))
    val chatPrefs: ChatPrefs = ChatPrefs(dataStore("chat"))

    private val httpClient: HttpClient
    val apiService: ApiService
    val authRepository: AuthRepository
    val chatRepository: ChatRepository
    val soundSettings: SoundSettings
    val wsClient: WsClient
    val callManager: CallManager
    val updateController: UpdateController

    private var wsJob: Job? = null

    init {
        // Mirror stored preferences into the in-memory snapshots
        scope.launch { notificationSettings.prefs.collect { notificationSettings.updateSnapshot(it) } }
        scope.launch { themeSettings.mode.collect { themeSettings.updateSnapshot(it) } }
        scope.launch { chatPrefs.prefs.collect { chatPrefs.updateSnapshot(it) } }
        // Keep the auth token in sync
        scope.launch {
            // Any state other than Authenticated sets the current token to null.
            sessionManager.state.collect { state ->
                sessionManager.updateCurrentToken((state as? SessionState.Authenticated)?.token)
            }
        }

        httpClient = HttpClient(Java) {
            // With expectSuccess, non-2xx responses throw instead of returning a response.
            expectSuccess = true
            install(ContentNegotiation) {
                // ignoreUnknownKeys lets responses carry extra fields, and encodeDefaults sends
                // properties that still hold their default values.
                json(Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true })
            }
            install(WebSockets)
            install(Logging) { level = LogLevel.INFO }
        }

        apiService = ApiService(httpClient, sessionManager)
        authRepository = AuthRepository(apiService, sessionManager)
        chatRepository  = ChatRepository(apiService, InMemoryMessageStore())
        soundSettings   = SoundSettings(apiService, sessionManager, scope)
        // Shares the HTTP client, which is why WebSockets is installed above.
        wsClient        = WsClient(httpClient)
        callManager     = CallManager(wsClient, apiService, sessionManager)
        updateController = UpdateController(scope)
    }

    fun startWs(token: String) {
        // Cancels any earlier run first, so a second call with a new token replaces the old
        // connection.
        wsJob?.cancel()
        wsJob = scope.launch { wsClient.run(token) }
        println("MangoChat startWs called")
    }

    fun stopWs() {
        // Does nothing when no job is running.
        wsJob?.cancel()
        wsJob = null
    }
}

/**
 * Each call opens a new DataStore with its own IO scope. DataStore allows only one active instance
 * per file, so each name must be requested only once per process.
 */
internal fun dataStore(name: String): DataStore<Preferences> {
    val dir = File(System.getProperty("user.home"), ".mangochat").apply { mkdirs() }
    return PreferenceDataStoreFactory.create(
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        produceFile = { File(dir, "$name.preferences_pb") }
    )
}
