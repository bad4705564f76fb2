package com.ellevik.mangochat

import com.ellevik.mangochat.ui.viewmodel.ChatListViewModel
import com.ellevik.mangochat.ui.viewmodel.ChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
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

        vmA.sendText("   ")
        vmA.sendText("  Привет  ")
        val got = vmB.messages.await { it.isNotEmpty() }
        assertEquals(listOf("Привет"), got.map { it.text })
        assertEquals(ua.displayName, got.single().sender?.displayName)
        listB.chats.await { list -> list.any { it.id == chat.id && it.lastMessage?.text == "Привет" } }
        // B has the chat open, so the new message is marked read and A's copy follows.
        vmA.messages.await { list -> list.singleOrNull()?.status == "read" }
    }

    @Test
    fun `a file and an image come through, and the file downloads byte for byte`() = runBlocking {
        val a = newContainer(); val ua = a.signUp("alla")
        val b = newContainer(); val ub = b.signUp("bob")
        val chat = a.chatRepository.createPrivateChat(ub.id)
        val vmA = ChatViewModel(a.chatRepository, a.wsClient).apply { init(chat.id, ua.id) }
        val vmB = ChatViewModel(b.chatRepository, b.wsClient).apply { init(chat.id, ub.id) }
        handshake(vmA, vmB, ua.id)

        val bytes = ByteArray(70_000) { (it * 31 % 251).toByte() }
        vmA.uploadAndSendFile(bytes, "отчёт.bin")
        val file = vmB.messages.await { it.isNotEmpty() }.single()
        assertEquals("отчёт.bin", file.fileName)
        assertEquals(bytes.size.toLong(), file.fileSize)
        assertArrayEquals(bytes, vmB.downloadFile(file.fileUrl))

        vmA.uploadAndSend(byteArrayOf(1, 2, 3))
        val image = vmB.messages.await { it.size == 2 }.last()
        assertArrayEquals(byteArrayOf(1, 2, 3), vmB.downloadFile(image.imageUrl))
        delay(300)
        assertEquals(2, vmA.messages.value.size)
    }
}
