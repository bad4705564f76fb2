/*
 * Tests AuthViewModel and the chat list against the stub server. Registering signs the user in,
 * and a reused name is refused with the screen's error. A wrong password leaves the session signed
 * out, while the right one signs in. The self chat is put first in a new chat list. Each container
 * is a separate program, so the refused registration and the second sign-in run without the first
 * user's session.
 */
package com.ellevik.mangochat

import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.ui.viewmodel.AuthViewModel
import com.ellevik.mangochat.ui.viewmodel.ChatListViewModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SignInTest {

    @Test
    fun `register signs in, and a taken name is refused`() = runBlocking {
        val c = newContainer()
        val vm = AuthViewModel(c.authRepository)
        val name = unique("anna")
        // The username is passed with spaces around it and must be stored without them.
        vm.register(" $name ", "$name@test.example", "secret1", "Анна")
        val s = c.sessionManager.state.await { it is SessionState.Authenticated } as SessionState.Authenticated
        assertEquals(name, s.user.username)
        assertEquals("Анна", s.user.displayName)
        // Once loading ends, there must be no error.
        assertNull(vm.state.await { !it.isLoading }.error)

        val other = newContainer()
        val vm2 = AuthViewModel(other.authRepository)
        // This uses the same username, a new email and an empty display name, and the refusal must
        // still give the combined name-or-email message.
        vm2.register(name, "other$name@test.example", "secret1", "")
        val refused = vm2.state.await { it.error != null }
        assertEquals("Не удалось зарегистрироваться. Возможно, имя или email уже заняты", refused.error)
        // The refused container must leave Loading and settle as Unauthenticated.
        assertEquals(SessionState.Unauthenticated, other.sessionManager.state.await { it !is SessionState.Loading })
    }

    @Test
    fun `login with a wrong password shows the error, the right one signs in`() = runBlocking {
        val c = newContainer()
        val user = c.signUp("boris")
        // Logging out first makes the login below the only way back to a session.
        c.authRepository.logout()
        c.sessionManager.state.await { it == SessionState.Unauthenticated }

        val vm = AuthViewModel(c.authRepository)
        vm.login(user.email, "wrong")
        assertEquals("Неверный email или пароль", vm.state.await { it.error != null }.error)
        // A predicate that is always true just takes the first state the flow gives.
        assertEquals(SessionState.Unauthenticated, c.sessionManager.state.await { true })

        // The email is padded with spaces and must still match the account.
        vm.login(" ${user.email} ", "secret1")
        val s = c.sessionManager.state.await { it is SessionState.Authenticated } as SessionState.Authenticated
        assertEquals(user.id, s.user.id)
    }

    @Test
    fun `the chat list starts with the self chat`() = runBlocking {
        val friend = newContainer().signUp("fedor")
        val c = newContainer()
        val me = c.signUp("masha")
        // A private chat exists before the self chat does, so the list has to add it in front.
        val private = c.chatRepository.createPrivateChat(friend.id)
        val list = ChatListViewModel(c.chatRepository, c.authRepository, c.wsClient.events, me.id)
        // Two chats means the self chat has joined the private one.
        val chats = list.chats.await { it.size >= 2 }
        assertEquals("self", chats.first().type)
        assertTrue(chats.any { it.id == private.id })
    }
}
