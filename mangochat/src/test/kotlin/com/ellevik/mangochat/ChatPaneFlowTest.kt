/*
 * Drives two signed-in containers through the chat screen's view models against the stub server.
 * The first test checks that a text reaches the other user's chat and chat list and then turns
 * read. The second test checks that a file and an image come back byte for byte. It also checks
 * that ChatRepository fills a partial cache from the server, and that RemoteImageLoader sends no
 * Authorization header to another host. Every check waits on a flow after a handshake, because
 * messages travel through the server and the sockets.
 */
package com.ellevik.mangochat

import com.ellevik.mangochat.data.local.InMemoryMessageStore
import com.ellevik.mangochat.data.repository.ChatRepository
import com.ellevik.mangochat.ui.components.RemoteImageLoader
import com.ellevik.mangochat.ui.viewmodel.ChatListViewModel
import com.ellevik.mangochat.ui.viewmodel.ChatViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ChatPaneFlowTest {

    @Test
    fun `a text reaches the other user's chat and chat list, then turns read`() = runBlocking<Unit> {
        val a = newContainer(); val ua = a.signUp("alla")
        val b = newContainer(); val ub = b.signUp("bob")
        val chat = a.chatRepository.createPrivateChat(ub.id)
        val vmA = ChatViewModel(a.chatRepository, a.wsClient).apply { init(chat.id, ua.id) }
        val vmB = ChatViewModel(b.chatRepository, b.wsClient).apply { init(chat.id, ub.id) }
        val listB = ChatListViewModel(b.chatRepository, b.authRepository, b.wsClient.events, ub.id)
        handshake(vmA, vmB, ua.id)

        // The blank text must send nothing and the second text must arrive trimmed, so B ends up
        // with exactly one message.
        vmA.sendText("   ")
        vmA.sendText("  Привет  ")
        val got = vmB.messages.await { it.isNotEmpty() }
        assertEquals(listOf("Привет"), got.map { it.text })
        assertEquals(ua.displayName, got.single().sender?.displayName)
        // B's list view model must show the chat with the new text as its lastMessage.
        listB.chats.await { list -> list.any { it.id == chat.id && it.lastMessage?.text == "Привет" } }
        // B has the chat open, so the new message is marked read and A's copy follows.
        vmA.messages.await { list -> list.singleOrNull()?.status == "read" }
    }

    @Test
    fun `a file and an image come through, and the file downloads byte for byte`() = runBlocking<Unit> {
        val a = newContainer(); val ua = a.signUp("alla")
        val b = newContainer(); val ub = b.signUp("bob")
        val chat = a.chatRepository.createPrivateChat(ub.id)
        val vmA = ChatViewModel(a.chatRepository, a.wsClient).apply { init(chat.id, ua.id) }
        val vmB = ChatViewModel(b.chatRepository, b.wsClient).apply { init(chat.id, ub.id) }
        handshake(vmA, vmB, ua.id)

        // This is 70 000 bytes of a repeating pattern, so any lost, reordered or changed byte
        // fails the array comparison.
        val bytes = ByteArray(70_000) { (it * 31 % 251).toByte() }
        vmA.uploadAndSendFile(bytes, "отчёт.bin")
        val file = vmB.messages.await { it.isNotEmpty() }.single()
        assertEquals("отчёт.bin", file.fileName)
        assertEquals(bytes.size.toLong(), file.fileSize)
        assertArrayEquals(bytes, vmB.downloadFile(file.fileUrl))

        val png = javaClass.getResource("/mangochat_icon.png")!!.readBytes()
        // The icon goes through the image path instead of the file path and must come back
        // unchanged from imageUrl.
        vmA.uploadAndSend(png)
        val image = vmB.messages.await { it.size == 2 }.last()
        assertArrayEquals(png, vmB.downloadFile(image.imageUrl))
        // After a short pause, A must still list exactly the two messages it sent.
        delay(300)
        assertEquals(2, vmA.messages.value.size)

        // A cache that holds only the message from the socket still gets the chat's history.
        val cached = ChatRepository(b.apiService, InMemoryMessageStore()).apply { saveMessage(image) }
        assertEquals(listOf(file.id, image.id), cached.getMessages(chat.id).map { it.id })

        // The image shows with the session's token; an image from another host gets no token.
        val token = b.sessionManager.token()
        // authToken is a global hook, and here it returns B's session token.
        RemoteImageLoader.authToken = { token }
        assertNotNull(RemoteImageLoader.load(image.imageUrl))
        // The variable starts as a non-null marker, so assertNull passes only if a request arrived
        // and carried no Authorization header.
        var sentAuth: String? = "none yet"
        // A second local server on a free port acts as the other host and answers every path with
        // the PNG.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> sentAuth = ex.requestHeaders.getFirst("Authorization"); ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
            start()
        }
        assertNotNull(RemoteImageLoader.load("http://127.0.0.1:${other.address.port}/a.png"))
        // The server is stopped before the assertion, so it does not outlive a failed check.
        other.stop(0)
        assertNull(sentAuth)
    }
}
