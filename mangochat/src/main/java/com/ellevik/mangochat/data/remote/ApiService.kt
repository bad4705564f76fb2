/*
 * Wraps the chat server's REST endpoints around a Ktor HttpClient. Each method builds one request
 * and decodes the reply body into a model type. Calls that need a login run withAuth inside their
 * request builder, which reads the current token from SessionManager at that moment. register and
 * login send no token. downloadFile accepts arbitrary URLs and uses isApiUrl to decide whether the
 * token may be attached. Uploads go out as multipart forms, and only the returned url reaches the
 * caller.
 */
package com.ellevik.mangochat.data.remote

import com.ellevik.mangochat.data.model.AuthResponse
import com.ellevik.mangochat.data.model.CallConfig
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.CreateChatRequest
import com.ellevik.mangochat.data.model.LoginRequest
import com.ellevik.mangochat.data.model.MarkReadResponse
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.RegisterDeviceRequest
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.SendMessageRequest
import com.ellevik.mangochat.data.model.UpdateProfileRequest
import com.ellevik.mangochat.data.model.UpdateSoundsRequest
import com.ellevik.mangochat.data.model.UploadResponse
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.SessionManager

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType

/**
 * Интерфейс к REST-API. Все protected-вызовы автоматически добавляют
 * Authorization: Bearer <token> из [SessionManager].
 */
class ApiService(
    private val client: HttpClient,
    private val session: SessionManager,
) {

    /**
     * The token is read on every request rather than cached, so a token saved at login or cleared
     * at logout takes effect on the next call. When token() yields null, the request goes out with
     * no Authorization header.
     */
    private suspend fun HttpRequestBuilder.withAuth() {
        session.token()?.let { bearerAuth(it) }
    }

    /**
     * Sets the JSON content type so content negotiation serializes the object later given to
     * setBody. Each JSON-sending method calls it before setBody.
     */
    private fun HttpRequestBuilder.json() { contentType(ContentType.Application.Json) }

    /**
     * Decides whether a download URL points at the API and may therefore carry the bearer token.
     */
    private fun isApiUrl(url: String): Boolean {
        // A path such as "/api/x" counts as API. A value such as "//host/x" names a host, so it
        // falls through to parsing and host checks.
        if (url.startsWith("/") && !url.startsWith("//")) return true
        // A string that Url cannot parse is treated as non-API instead of throwing.
        val target = runCatching { Url(url) }.getOrNull() ?: return false
        return target.protocol == URLProtocol.HTTPS &&
            target.host.equals("chat.service.example", ignoreCase = true) &&
            target.port == URLProtocol.HTTPS.defaultPort
    }

    // ── auth ─────────────────────────────────────────────────────────────

    suspend fun register(req: RegisterRequest): AuthResponse =
        client.post("https://chat.service.example/api/auth/register") {
            // There is no withAuth here or in login, so both auth calls send no bearer token.
            json(); setBody(req)
        }.body()

    suspend fun login(req: LoginRequest): AuthResponse =
        client.post("https://chat.service.example/api/auth/login") {
            json(); setBody(req)
        }.body()

    // ── users ────────────────────────────────────────────────────────────

    suspend fun me(): User =
        client.get("https://chat.service.example/api/users/me") { withAuth() }.body()

    /**
     * This shares the PATCH users/me endpoint with updateSounds. Only the body type differs, and
     * both decode the updated User.
     */
    suspend fun updateProfile(displayName: String, avatarUrl: String): User =
        client.patch("https://chat.service.example/api/users/me") {
            withAuth(); json(); setBody(UpdateProfileRequest(displayName, avatarUrl))
        }.body()

    suspend fun updateSounds(enabled: Boolean): User =
        client.patch("https://chat.service.example/api/users/me") {
            withAuth(); json(); setBody(UpdateSoundsRequest(enabled))
        }.body()

    /**
     * The search text goes as the q query parameter, which Ktor URL-encodes, so callers need not
     * escape spaces or symbols.
     */
    suspend fun searchUsers(query: String): List<User> =
        client.get("https://chat.service.example/api/users/search") {
            withAuth(); parameter("q", query)
        }.body()

    // ── chats ────────────────────────────────────────────────────────────

    suspend fun getChats(): List<Chat> =
        client.get("https://chat.service.example/api/chats") { withAuth() }.body()

    /**
     * Both chat creators post to the same endpoint. The type value, "private" or "group", travels
     * with the fields that fit that kind: userId here, name and memberIds for a group.
     */
    suspend fun createPrivateChat(userId: String): Chat =
        client.post("https://chat.service.example/api/chats") {
            withAuth(); json(); setBody(CreateChatRequest(type = "private", userId = userId))
        }.body()

    suspend fun createGroupChat(name: String, memberIds: List<String>): Chat =
        client.post("https://chat.service.example/api/chats") {
            withAuth(); json(); setBody(CreateChatRequest(type = "group", name = name, memberIds = memberIds))
        }.body()

    suspend fun getChat(chatId: String): Chat =
        client.get("https://chat.service.example/api/chats/$chatId") { withAuth() }.body()

    suspend fun getOrCreateSelfChat(): Chat =
        client.get("https://chat.service.example/api/chats/self") { withAuth() }.body()

    // ── messages ─────────────────────────────────────────────────────────

    suspend fun getMessages(chatId: String, limit: Int = 50, before: String? = null): List<Message> =
        client.get("https://chat.service.example/api/chats/$chatId/messages") {
            // limit defaults to 50. before is added only when non-null, so a call without it sends
            // limit alone.
            withAuth(); parameter("limit", limit)
            before?.let { parameter("before", it) }
        }.body()

    suspend fun sendMessage(chatId: String, text: String, imageUrl: String = ""): Message =
        client.post("https://chat.service.example/api/chats/$chatId/messages") {
            withAuth(); json(); setBody(SendMessageRequest(text, imageUrl))
        }.body()

    /** POST /api/chats/{id}/read отмечает чат прочитанным и возвращает `unread`. */
    suspend fun markChatRead(chatId: String): Int =
        client.post("https://chat.service.example/api/chats/$chatId/read") { withAuth() }
            .body<MarkReadResponse>()
            .unread

    // ── device tokens ────────────────────────────────────────────────────

    suspend fun registerDevice(token: String) {
        // The response is not decoded, and the function returns Unit.
        client.post("https://chat.service.example/api/devices/register") {
            withAuth(); json(); setBody(RegisterDeviceRequest(token))
        }
    }

    // ── calls ────────────────────────────────────────────────────────────

    suspend fun getCallConfig(): CallConfig =
        client.get("https://chat.service.example/api/call/config") { withAuth() }.body()

    // ── media ────────────────────────────────────────────────────────────

    /** Скачать файл по абсолютному URL; авторизация добавляется только для адресов API. */
    suspend fun downloadFile(url: String): ByteArray =
        client.get(url) { if (isApiUrl(url)) withAuth() }.body()

    /**
     * Загружает JPEG через POST /api/upload. Возвращает URL.
     */
    suspend fun uploadImage(bytes: ByteArray, filename: String, chatId: String? = null): String =
        uploadFile(bytes, filename, chatId, "image/jpeg")

    /**
     * Builds a multipart form, posts it to the upload endpoint with the token, and returns the url
     * field of the decoded UploadResponse. uploadImage is this call with the content type fixed to
     * image/jpeg.
     */
    suspend fun uploadFile(
        bytes: ByteArray,
        filename: String,
        chatId: String? = null,
        contentType: String = "application/octet-stream",
    ): String {
        val form = formData {
            // The file part is named "file" and carries its own headers, so the server receives
            // the caller's content type and filename.
            append(
                "file", bytes,
                Headers.build {
                    append(HttpHeaders.ContentType, contentType)
                    append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                },
            )
            // chatId is a separate form field added only when given. Uploads without it carry just
            // the file part.
            if (chatId != null) append("chatId", chatId)
        }
        // submitFormWithBinaryData sends the form as multipart/form-data. withAuth runs in its
        // builder block like in the other protected calls.
        val resp: UploadResponse = client.submitFormWithBinaryData(
            url = "https://chat.service.example/api/upload",
            formData = form,
        ) { withAuth() }.body()
        // Any other data in UploadResponse is dropped, and only url reaches the caller.
        return resp.url
    }

}
