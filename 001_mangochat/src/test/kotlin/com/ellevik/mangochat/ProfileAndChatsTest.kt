package com.ellevik.mangochat

import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.ui.viewmodel.ProfileViewModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProfileAndChatsTest {

    @Test
    fun `search finds people, a private chat is reused, a group lists for all three`() = runBlocking {
        val a = newContainer(); a.signUp("alla")
        val b = newContainer(); val ub = b.signUp("bob")
        val c = newContainer(); val uc = c.signUp("vera")
        assertEquals(listOf(ub.id), a.chatRepository.searchUsers(ub.username.uppercase()).map { it.id })

        val private = a.chatRepository.createPrivateChat(ub.id)
        assertEquals(private.id, a.chatRepository.createPrivateChat(ub.id).id)
        assertEquals(private.id, b.chatRepository.getChats().single { it.type == "private" }.id)

        val group = a.chatRepository.createGroupChat("Трое", listOf(ub.id, uc.id))
        for (who in listOf(a, b, c)) {
            val listed = who.chatRepository.getChats().single { it.id == group.id }
            assertEquals("Трое", listed.name)
            assertEquals(3, listed.members.size)
        }
        val self = a.chatRepository.getOrCreateSelfChat()
        assertEquals(self.id, a.chatRepository.getOrCreateSelfChat().id)
    }

    @Test
    fun `a saved display name and avatar come back from the server and the session`() = runBlocking {
        val c = newContainer()
        c.signUp("lena")
        val vm = ProfileViewModel(c.chatRepository, c.sessionManager, c.authRepository)
        vm.uploadAvatar(byteArrayOf(9, 8, 7))
        val avatar = vm.pendingAvatarUrl.await { it != null }!!
        vm.save("Елена", avatar)
        vm.state.await { it.isSaved }
        val me = c.apiService.me()
        assertEquals("Елена", me.displayName)
        assertEquals(avatar, me.avatarUrl)
        val s = c.sessionManager.state.await { (it as? SessionState.Authenticated)?.user?.displayName == "Елена" }
        assertEquals(avatar, (s as SessionState.Authenticated).user.avatarUrl)
        assertEquals(null, vm.pendingAvatarUrl.value)
    }

    @Test
    fun `sounds switch reaches the server's user`() = runBlocking {
        val c = newContainer()
        c.signUp("zoya")
        assertTrue(c.soundSettings.set(false).isSuccess)
        c.soundSettings.enabled.await { !it }
        assertEquals(false, c.apiService.me().soundsEnabled)
    }
}
