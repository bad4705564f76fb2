/*
 * Checks against the stub server that a group created from a user search reaches another member's
 * chat list under its name. It also checks that profile changes made through ProfileViewModel and
 * the sounds switch end up in the session state and the settings flow.
 */
package com.ellevik.mangochat

import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.ui.viewmodel.ChatListViewModel
import com.ellevik.mangochat.ui.viewmodel.ProfileViewModel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProfileAndChatsTest {

    @Test
    fun `a group made from the search shows in every member's chat list`() = runBlocking<Unit> {
        val a = newContainer(); a.signUp("alla")
        val b = newContainer(); val ub = b.signUp("bob")
        // Searching for B's unique username gives the id list the group is made from.
        val found = a.chatRepository.searchUsers(ub.username)
        val group = a.chatRepository.createGroupChat("Трое", found.map { it.id })
        val list = ChatListViewModel(b.chatRepository, b.authRepository, b.wsClient.events, ub.id)
        val shown = list.chats.await { chats -> chats.any { it.id == group.id } }
        assertEquals("Трое", shown.single { it.id == group.id }.name)
    }

    @Test
    fun `a saved display name, avatar and sounds switch stay in the session`() = runBlocking<Unit> {
        val c = newContainer()
        c.signUp("lena")
        val vm = ProfileViewModel(c.chatRepository, c.sessionManager, c.authRepository)
        vm.uploadAvatar(byteArrayOf(9, 8, 7))
        // The uploaded URL is read from pendingAvatarUrl and handed to save together with the new
        // name.
        val avatar = vm.pendingAvatarUrl.await { it != null }!!
        vm.save("Елена", avatar)
        vm.state.await { it.isSaved }
        // The session must carry both the new name and that exact avatar URL.
        val s = c.sessionManager.state.await { (it as? SessionState.Authenticated)?.user?.displayName == "Елена" }
        assertEquals(avatar, (s as SessionState.Authenticated).user.avatarUrl)
        // set returns a Result, and after it succeeds the enabled flow must turn false.
        assertTrue(c.soundSettings.set(false).isSuccess)
        c.soundSettings.enabled.await { !it }
    }
}
