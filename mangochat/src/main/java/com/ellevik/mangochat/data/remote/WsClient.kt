/*
 * Keeps a WebSocket connection to the chat server open, decoding incoming text frames into
 * WsMessage events for collectors, while send writes through whichever session run currently
 * holds. send delivers only while run is connected; otherwise the message is dropped.
 */
package com.ellevik.mangochat.data.remote

import com.ellevik.mangochat.data.model.WsMessage
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json

/** WebSocket клиент реального времени с автопереподключением. */
class WsClient(private val client: HttpClient) {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The 128-slot buffer lets emit continue without suspending while collectors lag, until that
     * buffer fills.
     */
    private val _events = MutableSharedFlow<WsMessage>(extraBufferCapacity = 128)
    val events: SharedFlow<WsMessage> = _events

    @Volatile private var session: DefaultClientWebSocketSession? = null

    /** Бесконечный цикл подключения; завершается только отменой корутины. */
    suspend fun run(token: String) {
        val url = "https://chat.service.example"
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") + "/api/ws?token=$token"
        while (true) {
            try {
                client.webSocket(url) {
                    session = this
                    for (frame in incoming) {
                        if (frame is Frame.Text) {
                            // A frame that fails to decode becomes null and is skipped, so one bad
                            // message does not end the session.
                            runCatching { json.decodeFromString<WsMessage>(frame.data.decodeToString()) }
                                .getOrNull()?.let { _events.emit(it) }
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the loop can be stopped; any other failure falls
                // through to a retry.
                if (e is kotlinx.coroutines.CancellationException) throw e
                println("MangoChat ws disconnected: ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Clearing the session here makes send a no-op until the next connection is up.
                session = null
            }
            // This runs after a normal close too, so every disconnect waits three seconds before
            // reconnecting.
            delay(3000) // переподключение
        }
    }

    suspend fun send(message: WsMessage) {
        val s = session ?: return // нет соединения — ничего не отправляем
        s.send(Frame.Text(json.encodeToString<WsMessage>(message)))
    }
}
