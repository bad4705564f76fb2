/*
 * Runs three client containers against the stub server and drives their call managers through a
 * call's whole life. The steps are an invite, a busy answer to a second caller, reject, cancel by
 * the caller, cancel during setup, an accept that races a hang-up, and a full video call. Signals
 * travel through the sockets, so each side's state flow is awaited rather than read once. The
 * typing handshakes come first, so every socket is known to be up before any call starts.
 */
package com.ellevik.mangochat

import com.ellevik.mangochat.call.CallState
import com.ellevik.mangochat.ui.viewmodel.ChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CallSignallingTest {

    @Test
    fun `invite, busy, reject, cancel, accept and end between two call managers`() = runBlocking<Unit> {
        val a = newContainer(); val ua = a.signUp("alla")
        val b = newContainer(); val ub = b.signUp("bob")
        val c = newContainer(); val uc = c.signUp("vera")
        val ab = a.chatRepository.createPrivateChat(ub.id)
        val cb = c.chatRepository.createPrivateChat(ub.id)
        // B needs one view model per chat so that handshake can see typing from both A and C.
        val vmB = ChatViewModel(b.chatRepository, b.wsClient).apply { init(ab.id, ub.id) }
        handshake(ChatViewModel(a.chatRepository, a.wsClient).apply { init(ab.id, ua.id) }, vmB, ua.id)
        val vmB2 = ChatViewModel(b.chatRepository, b.wsClient).apply { init(cb.id, ub.id) }
        handshake(ChatViewModel(c.chatRepository, c.wsClient).apply { init(cb.id, uc.id) }, vmB2, uc.id)

        a.callManager.startCall(ab.id, "audio", "Bob")
        // B must see A's own display name as peerName, not the name passed to startCall, and the
        // same call type.
        val incoming = b.callManager.state.await { it is CallState.Incoming } as CallState.Incoming
        assertEquals(ua.displayName, incoming.peerName)
        assertEquals("audio", incoming.callType)

        // B is already ringing, so a second caller gets call.busy and its call ends.
        c.callManager.startCall(cb.id, "audio", "Bob")
        // C has to pass through Outgoing before it falls back to Idle, and B's ringing from A must
        // be left exactly as it was.
        c.callManager.state.await { it is CallState.Outgoing }
        c.callManager.state.await { it == CallState.Idle }
        assertEquals(incoming, b.callManager.state.value)

        b.callManager.rejectCall()
        // Rejecting ends the call on both sides.
        a.callManager.state.await { it == CallState.Idle }
        b.callManager.state.await { it == CallState.Idle }

        // A caller who cancels, by endCall or rejectCall, stops the callee's ringing.
        a.callManager.startCall(ab.id, "audio", "Bob")
        b.callManager.state.await { it is CallState.Incoming }
        a.callManager.endCall()
        b.callManager.state.await { it == CallState.Idle }
        a.callManager.startCall(ab.id, "audio", "Bob")
        b.callManager.state.await { it is CallState.Incoming }
        a.callManager.rejectCall()
        b.callManager.state.await { it == CallState.Idle }

        // Cancelled while the ICE servers load, the call sends no invite after its end.
        a.callManager.startCall(ab.id, "audio", "Bob")
        // Waiting for Outgoing puts endCall inside the setup window. The fixed delay then gives
        // any late invite time to reach B before B is checked.
        a.callManager.state.await { it is CallState.Outgoing }
        a.callManager.endCall()
        delay(1500)
        assertEquals(CallState.Idle, b.callManager.state.value)

        // Accepted just as the caller hangs up, the call leaves the callee Idle, not in a call.
        a.callManager.startCall(ab.id, "audio", "Bob")
        b.callManager.state.await { it is CallState.Incoming }
        a.callManager.endCall()
        // acceptCall runs right after endCall without waiting for B to see the hang-up, so the two
        // race. After 1.5 s, B must have settled on Idle.
        b.callManager.acceptCall()
        delay(1500)
        assertEquals(CallState.Idle, b.callManager.state.value)

        // This is the only call here that reaches Active, and ending it from A brings both sides
        // back to Idle.
        a.callManager.startCall(ab.id, "video", "Bob")
        b.callManager.state.await { it is CallState.Incoming }
        b.callManager.acceptCall()
        a.callManager.state.await { it is CallState.Active }
        b.callManager.state.await { it is CallState.Active }
        a.callManager.endCall()
        a.callManager.state.await { it == CallState.Idle }
        b.callManager.state.await { it == CallState.Idle }
    }
}
