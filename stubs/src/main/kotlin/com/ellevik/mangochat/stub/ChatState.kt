package com.ellevik.mangochat.stub

import io.ktor.http.HttpStatusCode
import io.ktor.websocket.*
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.*
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Nulls are left out: the client's fields are non-null with defaults.
val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun iso(millis: Long): String = isoFormat.format(Instant.ofEpochMilli(millis))

class HttpError(val status: HttpStatusCode, message: String) : Exception(message)

@Serializable
data class UserDto(
    val id: String, val username: String, val email: String,
    val displayName: String, val avatarUrl: String, val soundsEnabled: Boolean,
)

@Serializable
data class MessageDto(
    val id: String, val chatId: String, val senderId: String, val sender: UserDto,
    val text: String, val imageUrl: String, val fileName: String, val fileSize: Long, val fileUrl: String,
    val createdAt: String, val status: String,
)

@Serializable
data class ChatDto(
    val id: String, val type: String, val name: String, val avatarUrl: String, val createdAt: String,
    val members: List<UserDto>, val lastMessage: MessageDto?, val unreadCount: Int,
)

class Account(val id: String, val username: String, val email: String, val password: String, var displayName: String) {
    var avatarUrl = ""
    var soundsEnabled = true
    fun dto() = UserDto(id, username, email, displayName, avatarUrl, soundsEnabled)
}

class Msg(
    val id: String, val chatId: String, val senderId: String, val text: String, val imageUrl: String,
    val fileName: String, val fileSize: Long, val fileUrl: String, val createdAt: Long,
)

class Room(val id: String, val type: String, val name: String, val createdAt: Long, val memberIds: List<String>) {
    val messages = mutableListOf<Msg>() // in creation order, so also sorted by createdAt
    val lastRead = mutableMapOf<String, Long>()
    fun lastActivity() = messages.lastOrNull()?.createdAt ?: createdAt
    fun unreadFor(userId: String) = messages.count { it.senderId != userId && it.createdAt > (lastRead[userId] ?: 0) }
}

class StoredFile(val bytes: ByteArray, val contentType: String)

/** All state of the stub. Public methods lock it; sockets live in a concurrent map beside it. */
class ChatState {
    private val users = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val chats = LinkedHashMap<String, Room>()
    private val files = HashMap<String, StoredFile>()
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocketSession>>()
    private var lastTick = 0L

    // Strictly increasing milliseconds, so a read mark and a later message never share a timestamp.
    private fun tick(): Long { lastTick = maxOf(System.currentTimeMillis(), lastTick + 1); return lastTick }
    private fun newId() = UUID.randomUUID().toString()
    private fun newToken(user: Account) = newId().also { tokens[it] = user.id }

    @Synchronized fun register(username: String, email: String, password: String, displayName: String): Pair<String, UserDto> {
        if (username.isBlank() || email.isBlank() || password.isBlank()) throw HttpError(HttpStatusCode.BadRequest, "username, email and password are required")
        if (users.values.any { it.username.equals(username, true) || it.email.equals(email, true) })
            throw HttpError(HttpStatusCode.Conflict, "username or email already taken")
        val user = Account(newId(), username, email, password, displayName.ifBlank { username })
        users[user.id] = user
        return newToken(user) to user.dto()
    }

    @Synchronized fun login(email: String, password: String): Pair<String, UserDto> {
        val user = users.values.find { it.email.equals(email, true) && it.password == password }
            ?: throw HttpError(HttpStatusCode.Unauthorized, "wrong email or password")
        return newToken(user) to user.dto()
    }

    @Synchronized fun userFor(token: String?): Account? = tokens[token]?.let { users[it] }

    @Synchronized fun updateUser(me: Account, displayName: String?, avatarUrl: String?, soundsEnabled: Boolean?): UserDto {
        displayName?.let { me.displayName = it }
        avatarUrl?.let { me.avatarUrl = it }
        soundsEnabled?.let { me.soundsEnabled = it }
        return me.dto()
    }

    @Synchronized fun search(me: Account, q: String): List<UserDto> =
        if (q.isBlank()) emptyList()
        else users.values.filter { it.id != me.id && listOf(it.username, it.displayName, it.email).any { f -> f.contains(q, true) } }.map { it.dto() }

    private fun msgDto(m: Msg, room: Room): MessageDto {
        val read = room.memberIds.any { it != m.senderId && (room.lastRead[it] ?: 0) >= m.createdAt }
        return MessageDto(
            m.id, m.chatId, m.senderId, users.getValue(m.senderId).dto(), m.text, m.imageUrl, m.fileName, m.fileSize, m.fileUrl,
            iso(m.createdAt), if (read) "read" else "sent",
        )
    }

    private fun chatDto(room: Room, me: Account) = ChatDto(
        room.id, room.type, room.name, "", iso(room.createdAt), room.memberIds.map { users.getValue(it).dto() },
        room.messages.lastOrNull()?.let { msgDto(it, room) }, room.unreadFor(me.id),
    )

    private fun room(me: Account, chatId: String): Room {
        val room = chats[chatId] ?: throw HttpError(HttpStatusCode.NotFound, "no such chat")
        if (me.id !in room.memberIds) throw HttpError(HttpStatusCode.Forbidden, "not a member of this chat")
        return room
    }

    private fun newRoom(type: String, name: String, memberIds: List<String>) =
        Room(newId(), type, name, tick(), memberIds).also { chats[it.id] = it }

    @Synchronized fun chat(me: Account, chatId: String) = chatDto(room(me, chatId), me)

    @Synchronized fun chatsOf(me: Account): List<ChatDto> = chats.values.filter { me.id in it.memberIds }
        .sortedWith(compareBy<Room> { it.type != "self" }.thenByDescending { it.lastActivity() })
        .map { chatDto(it, me) }

    @Synchronized fun selfChat(me: Account): ChatDto =
        chatDto(chats.values.find { it.type == "self" && it.memberIds == listOf(me.id) } ?: newRoom("self", "Избранное", listOf(me.id)), me)

    @Synchronized fun privateChat(me: Account, userId: String): ChatDto {
        if (userId == me.id) return selfChat(me)
        if (userId !in users) throw HttpError(HttpStatusCode.NotFound, "no such user")
        val pair = setOf(me.id, userId)
        val room = chats.values.find { it.type == "private" && it.memberIds.toSet() == pair } ?: newRoom("private", "", listOf(me.id, userId))
        return chatDto(room, me)
    }

    @Synchronized fun groupChat(me: Account, name: String, memberIds: List<String>): ChatDto {
        val ids = (memberIds + me.id).distinct()
        if (ids.any { it !in users }) throw HttpError(HttpStatusCode.NotFound, "no such user")
        return chatDto(newRoom("group", name, ids), me)
    }

    /** The newest [limit] messages, oldest first. */
    @Synchronized fun messages(me: Account, chatId: String, limit: Int): List<MessageDto> {
        val room = room(me, chatId)
        return room.messages.takeLast(limit.coerceAtLeast(0)).map { msgDto(it, room) }
    }

    /** Stores a message and answers it with the ids of all the chat's members. */
    @Synchronized fun addMessage(me: Account, chatId: String, text: String?, imageUrl: String?, fileName: String?, fileSize: Long?, fileUrl: String?): Pair<MessageDto, List<String>> {
        val room = room(me, chatId)
        if (text.isNullOrEmpty() && imageUrl.isNullOrEmpty() && fileUrl.isNullOrEmpty()) throw HttpError(HttpStatusCode.BadRequest, "empty message")
        val msg = Msg(newId(), room.id, me.id, text.orEmpty(), imageUrl.orEmpty(), fileName.orEmpty(), fileSize ?: 0, fileUrl.orEmpty(), tick())
        room.messages += msg
        return msgDto(msg, room) to room.memberIds
    }

    /** Marks the chat read now; answers the mark, the caller's total unread count and the other members. */
    @Synchronized fun markRead(me: Account, chatId: String): Triple<String, Int, List<String>> {
        val room = room(me, chatId)
        val now = tick()
        room.lastRead[me.id] = now
        val unread = chats.values.filter { me.id in it.memberIds }.sumOf { it.unreadFor(me.id) }
        return Triple(iso(now), unread, room.memberIds - me.id)
    }

    /** The chat's members, or null if there is no such chat or [me] is not in it. */
    @Synchronized fun membersOf(me: Account, chatId: String?): List<String>? = chats[chatId]?.memberIds?.takeIf { me.id in it }

    @Synchronized fun saveFile(bytes: ByteArray, contentType: String): String = newId().also { files[it] = StoredFile(bytes, contentType) }
    @Synchronized fun file(id: String): StoredFile? = files[id]

    fun connect(userId: String, s: WebSocketSession) { sockets.computeIfAbsent(userId) { ConcurrentHashMap.newKeySet() } += s }
    fun disconnect(userId: String, s: WebSocketSession) { sockets[userId]?.remove(s) }

    suspend fun send(userIds: Collection<String>, frame: JsonObject) {
        val text = frame.toString()
        for (id in userIds) sockets[id]?.forEach { runCatching { it.send(Frame.Text(text)) } }
    }
}
