/*
 * Draws the call UI over the whole window from CallManager.state. It shows nothing in Idle, a
 * cancel card while calling out, accept and reject buttons for an incoming call, and video frames
 * with toggles during an active call. Every button only calls a CallManager method, and the
 * overlay changes when the state flow emits the next state. The active view also collects the
 * remote and local frame flows and the mute, camera and speaker flows, so each new frame
 * recomposes it.
 */
package com.ellevik.mangochat.ui.screens.call

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.ellevik.mangochat.call.CallManager
import com.ellevik.mangochat.call.CallState
import java.awt.image.BufferedImage

/** Звонок поверх окна: исходящий, входящий или идущий; в Idle не показывается. */
@Composable
fun CallOverlay(calls: CallManager) {
    val state by calls.state.collectAsState()
    // Copying the delegated state into a local lets the when below smart-cast it.
    val s = state
    // Returning early in Idle means no shade is composed, so clicks reach the window again.
    if (s is CallState.Idle) return
    // The shade takes the clicks, so the window below can't be used during a call.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(interactionSource = null, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Card(Modifier.padding(24.dp)) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                when (s) {
                    is CallState.Outgoing -> {
                        Text("Вызов: ${s.peerName}…", style = MaterialTheme.typography.titleMedium)
                        EndButton("Отменить") { calls.endCall() }
                    }
                    is CallState.Incoming -> {
                        // Any callType other than "video" is described as an audio call.
                        val kind = if (s.callType == "video") "Входящий видеозвонок" else "Входящий аудиозвонок"
                        Text("$kind от ${s.peerName}", style = MaterialTheme.typography.titleMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Button(onClick = { calls.acceptCall() }) { Text("Принять") }
                            EndButton("Отклонить") { calls.rejectCall() }
                        }
                    }
                    is CallState.Active -> ActiveCall(calls, s)
                    // Unreachable after the early return, but listed so the when covers every
                    // state.
                    CallState.Idle -> {}
                }
            }
        }
    }
}

@Composable
private fun ActiveCall(calls: CallManager, s: CallState.Active) {
    val remote by calls.remoteVideoFrame.collectAsState()
    val local by calls.localVideoFrame.collectAsState()
    val muted by calls.isMuted.collectAsState()
    val camera by calls.isCameraOn.collectAsState()
    val speaker by calls.isSpeakerOn.collectAsState()
    Text("Звонок с ${s.peerName}", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each frame appears only once its flow holds one: the remote frame at 480 dp wide and the
        // local preview at 160 dp.
        remote?.let { Frame(it, 480) }
        local?.let { Frame(it, 160) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { calls.toggleMute() }) { Text(if (muted) "Микрофон выкл." else "Микрофон вкл.") }
        // The camera toggle is shown only for video calls; the mute and speaker toggles are shown
        // for both kinds.
        if (s.callType == "video") {
            OutlinedButton(onClick = { calls.toggleCamera() }) { Text(if (camera) "Камера вкл." else "Камера выкл.") }
        }
        OutlinedButton(onClick = { calls.toggleSpeaker() }) { Text(if (speaker) "Динамик вкл." else "Динамик выкл.") }
        EndButton("Завершить") { calls.endCall() }
    }
}

@Composable
private fun Frame(image: BufferedImage, width: Int) {
    // Height is three quarters of the width in integer arithmetic, so 480 gives 360 dp and 160
    // gives 120 dp. The bitmap is converted again on every recomposition.
    Image(image.toComposeImageBitmap(), null, Modifier.size(width.dp, (width * 3 / 4).dp))
}

@Composable
private fun EndButton(label: String, onClick: () -> Unit) {
    // A button in the theme's error colours, used for cancel, reject and hang-up.
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.onError)) { Text(label) }
}
