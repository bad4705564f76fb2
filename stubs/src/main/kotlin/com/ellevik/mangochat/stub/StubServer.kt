// Stub server: a stand-in for the chat backend (chat.service.example) and the downloads host
// (downloads.example), which can't be had here. It keeps all state in memory and answers from it;
// it is not the real service. Run from the project root: mvn -q -pl stubs exec:java
package com.ellevik.mangochat.stub

import io.ktor.http.*
import io.ktor.http.content.*
import io.ktor.network.tls.certificates.*
import io.ktor.network.tls.extensions.HashAlgorithm
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.*
import io.ktor.server.application.hooks.CallFailed
import io.ktor.server.engine.*
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.server.websocket.*
import io.ktor.utils.io.readBuffer
import io.ktor.websocket.*
import kotlinx.io.readByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import java.io.File
import java.security.KeyStore

private const val KEY_ALIAS = "mangochat-stub"
private const val PASSWORD = "changeit"

/** stub.tls, else stubs/target/tls: exec:java from the reactor root runs in the root, not in stubs/. */
fun defaultTlsDir(): File = File(
    System.getProperty("stub.tls") ?: if (File("stubs/pom.xml").isFile) "stubs/target/tls" else "target/tls"
).absoluteFile

/** Starts the stub without blocking; call stop() on the result to end it. */
fun startStubServer(
    host: String = System.getProperty("stub.host") ?: "127.0.0.1",
    tlsDir: File = defaultTlsDir(),
): EmbeddedServer<*, *> {
    val keyStore = loadOrCreateKeyStore(tlsDir)
    return embeddedServer(Netty, applicationEnvironment(), configure = {
        enableHttp2 = false
        sslConnector(keyStore, KEY_ALIAS, { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
            this.host = host
            this.port = 443
        }
    }) { stubModule(ChatState()) }.start(wait = false)
}

fun main() {
    val server = startStubServer()
    println("Stub server on https://${server.engineConfig.connectors.single().host}, TLS files in ${defaultTlsDir()}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(100, 1000) })
    Thread.currentThread().join()
}

/** Reuses keystore.jks and truststore.jks from [dir] if both exist, so clients keep trusting the stub across restarts. */
private fun loadOrCreateKeyStore(dir: File): KeyStore {
    val keyFile = File(dir, "keystore.jks")
    val trustFile = File(dir, "truststore.jks")
    if (keyFile.isFile && trustFile.isFile) return KeyStore.getInstance(keyFile, PASSWORD.toCharArray())
    dir.mkdirs()
    val keyStore = buildKeyStore {
        certificate(KEY_ALIAS) {
            password = PASSWORD
            hash = HashAlgorithm.SHA256
            keySizeInBits = 2048
            daysValid = 3650 // reused across restarts, so it must outlive them
            domains = listOf("chat.service.example", "downloads.example", "localhost")
        }
    }
    keyStore.saveToFile(keyFile, PASSWORD)
    keyStore.trustStore(trustFile) // JKS holding only the certificate, password "changeit"
    return keyStore
}

@Serializable data class RegisterBody(val username: String? = null, val email: String? = null, val password: String? = null, val displayName: String? = null)
@Serializable data class LoginBody(val email: String? = null, val password: String? = null)
@Serializable data class AuthBody(val token: String, val user: UserDto)
@Serializable data class ProfileBody(val displayName: String? = null, val avatarUrl: String? = null, val soundsEnabled: Boolean? = null)
@Serializable data class CreateChatBody(val type: String? = null, val userId: String? = null, val name: String? = null, val memberIds: List<String>? = null)

fun Application.stubModule(state: ChatState) {
    install(ContentNegotiation) { json(json) }
    install(WebSockets)
    install(createApplicationPlugin("HttpErrors") {
        on(CallFailed) { call, cause ->
            if (cause !is HttpError) throw cause
            call.respond(cause.status, mapOf("error" to cause.message))
        }
    })
    routing {
        downloads()
        route("/api") { api(state) }
    }
}

private fun ApplicationCall.caller(state: ChatState): Account =
    state.userFor(request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim())
        ?: throw HttpError(HttpStatusCode.Unauthorized, "missing or invalid token")

private fun ApplicationCall.chatId() = parameters["id"]!!

private fun Route.api(state: ChatState) {
    post("/auth/register") {
        val b = call.receive<RegisterBody>()
        val (token, user) = state.register(b.username.orEmpty().trim(), b.email.orEmpty().trim(), b.password.orEmpty(), b.displayName.orEmpty().trim())
        call.respond(AuthBody(token, user))
    }
    post("/auth/login") {
        val b = call.receive<LoginBody>()
        val (token, user) = state.login(b.email.orEmpty().trim(), b.password.orEmpty())
        call.respond(AuthBody(token, user))
    }
    patch("/users/me") {
        val me = call.caller(state)
        val b = call.receive<ProfileBody>()
        call.respond(state.updateUser(me, b.displayName, b.avatarUrl, b.soundsEnabled))
    }
    get("/users/search") { call.respond(state.search(call.caller(state), call.parameters["q"].orEmpty().trim())) }
    get("/chats") { call.respond(state.chatsOf(call.caller(state))) }
    post("/chats") {
        val me = call.caller(state)
        val b = call.receive<CreateChatBody>()
        call.respond(when (b.type) {
            "private" -> state.privateChat(me, b.userId ?: throw HttpError(HttpStatusCode.BadRequest, "userId is required"))
            "group" -> state.groupChat(me, b.name.orEmpty(), b.memberIds.orEmpty())
            else -> throw HttpError(HttpStatusCode.BadRequest, "type must be private or group")
        })
    }
    get("/chats/self") { call.respond(state.selfChat(call.caller(state))) }
    get("/chats/{id}") { call.respond(state.chat(call.caller(state), call.chatId())) }
    get("/chats/{id}/messages") {
        val limit = call.parameters["limit"]?.toIntOrNull() ?: 50
        call.respond(state.messages(call.caller(state), call.chatId(), limit))
    }
    post("/chats/{id}/read") {
        val me = call.caller(state)
        val (lastReadAt, unread, others) = state.markRead(me, call.chatId())
        state.send(others, buildJsonObject {
            put("type", "message.read"); put("chatId", call.chatId()); put("userId", me.id); put("lastReadAt", lastReadAt)
        })
        call.respond(mapOf("unread" to unread))
    }
    get("/call/config") {
        call.caller(state)
        // Loopback needs no STUN or TURN server.
        call.respond(mapOf("iceServers" to emptyList<String>()))
    }
    post("/upload") {
        call.caller(state)
        var url: String? = null
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file") {
                val bytes = part.provider().readBuffer().readByteArray()
                val id = state.saveFile(bytes, part.contentType?.toString() ?: "application/octet-stream")
                val name = part.originalFileName?.substringAfterLast('/')?.ifBlank { null } ?: "file"
                url = "https://chat.service.example/api/files/$id/${name.encodeURLPathPart()}"
            }
            part.release()
        }
        call.respond(mapOf("url" to (url ?: throw HttpError(HttpStatusCode.BadRequest, "no file part"))))
    }
    get("/files/{id}/{name}") {
        call.caller(state)
        val file = state.file(call.parameters["id"]!!) ?: throw HttpError(HttpStatusCode.NotFound, "no such file")
        call.respondBytes(file.bytes, ContentType.parse(file.contentType))
    }
    webSocket("/ws") {
        val me = state.userFor(call.parameters["token"])
            ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid token"))
        state.connect(me.id, this)
        try {
            for (frame in incoming) {
                val f = (frame as? Frame.Text)?.let { runCatching { json.parseToJsonElement(it.readText()).jsonObject }.getOrNull() } ?: continue
                try {
                    state.onFrame(me, f)
                } catch (e: HttpError) {
                    send(Frame.Text(buildJsonObject { put("type", "error"); put("error", e.message) }.toString()))
                }
            }
        } finally {
            state.disconnect(me.id, this)
        }
    }
}

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

/** Stores a message and sends message.new to every member of the chat, the sender included. */
private suspend fun ChatState.publish(
    me: Account, chatId: String, text: String?, imageUrl: String?, fileName: String?, fileSize: Long?, fileUrl: String?, clientId: String?,
) {
    val (msg, members) = addMessage(me, chatId, text, imageUrl, fileName, fileSize, fileUrl)
    send(members, buildJsonObject {
        put("type", "message.new"); put("chatId", chatId); clientId?.let { put("clientId", it) }
        put("message", json.encodeToJsonElement(msg))
    })
}

private suspend fun ChatState.onFrame(me: Account, f: JsonObject) {
    val type = f.str("type") ?: return
    val chatId = f.str("chatId") ?: return
    val others = (membersOf(me, chatId) ?: return) - me.id
    when {
        type == "message.send" -> publish(
            me, chatId, f.str("text"), f.str("imageUrl"), f.str("fileName"),
            (f["fileSize"] as? JsonPrimitive)?.longOrNull, f.str("fileUrl"), f.str("clientId"),
        )
        type == "typing" -> send(others, buildJsonObject {
            put("type", "typing"); put("chatId", chatId); put("userId", me.id); put("displayName", me.displayName)
            put("typing", (f["typing"] as? JsonPrimitive)?.booleanOrNull ?: false)
        })
        type.startsWith("call.") -> {
            val relay = f.toMutableMap()
            relay["userId"] = JsonPrimitive(me.id)
            relay["callerId"] = JsonPrimitive(me.id)
            if (type == "call.invite" && f.str("callerName") == null) relay["callerName"] = JsonPrimitive(me.displayName)
            send(others, JsonObject(relay))
        }
    }
}
