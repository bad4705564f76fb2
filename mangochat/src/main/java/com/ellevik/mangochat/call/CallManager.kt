/*
 * Runs a one-to-one audio or video call over WebRTC and carries its signalling as WebSocket
 * messages. The caller sends call.invite. The callee builds its media and peer connection and
 * replies with call.accept. The caller then sends an offer, the callee answers, and both sides
 * trade ICE candidates. `state` moves Idle → Outgoing or Incoming → Active → Idle, and every
 * change to it and to the media fields runs in the Main scope. WebRTC callbacks hop back into that
 * scope before sending, and `reset` tears down all per-call media while keeping the factory and
 * the cached ICE servers.
 */
package com.ellevik.mangochat.call

import com.ellevik.mangochat.data.model.CandidatePayload
import com.ellevik.mangochat.data.model.IceServer
import com.ellevik.mangochat.data.model.SdpPayload
import com.ellevik.mangochat.data.model.WsMessage
import com.ellevik.mangochat.data.prefs.SessionManager
import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.data.remote.ApiService
import com.ellevik.mangochat.data.remote.WsClient
import com.ellevik.mangochat.ui.util.CallRinger

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpReceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.MediaStream
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack

import java.awt.image.BufferedImage
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Building an instance starts listening for call signals at once, so one instance should exist per
 * socket.
 */
class CallManager(
    private val wsClient: WsClient,
    private val apiService: ApiService,
    private val sessionManager: SessionManager,
) {
    /**
     * With SupervisorJob, one failed launch does not cancel the others, such as the long-running
     * WebSocket collector. Main keeps every state write on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Outgoing, Incoming and Active each carry chatId and callId. `currentChatId` and
     * `currentCallId` read them back, and Idle yields null.
     */
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state = _state.asStateFlow()

    // Последние кадры видео (удалённый и локальный) для UI
    val remoteVideoFrame = MutableStateFlow<BufferedImage?>(null)
    /**
     * Fed by the local preview sink. `reset` sets it back to null.
     */
    val localVideoFrame = MutableStateFlow<BufferedImage?>(null)
    val isMuted = MutableStateFlow(false)
    val isCameraOn = MutableStateFlow(true)
    /**
     * Nothing in this class routes audio by this flag. `reset` puts it back to false.
     */
    val isSpeakerOn = MutableStateFlow(false)   // default: speaker OFF

    /**
     * Created on first use and kept across calls. `reset` does not dispose it.
     */
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: RTCPeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var videoSource: VideoDeviceSource? = null
    /**
     * Cached after the first non-empty load, so later calls skip the HTTP request.
     */
    private var iceServers: List<IceServer> = emptyList()

    // Sink'и видео текущего звонка
    private var remoteSink: FrameSink? = null
    /**
     * Kept so `reset` can detach it from the local video track before disposing the track.
     */
    private var trackSinkForPreview: FrameSink? = null

    init {
        observeWs()
    }

    private fun observeWs() {
        scope.launch {
            // Message types not listed below are ignored. Reject, busy and end all lead to the
            // same teardown.
            wsClient.events.collect { msg ->
                when (msg.type) {
                    "call.invite" -> handleInvite(msg)
                    "call.accept" -> handleAccept(msg)
                    "call.reject" -> handleRemoteEnd(msg)
                    "call.busy" -> handleRemoteEnd(msg)
                    "call.offer" -> handleOffer(msg)
                    "call.answer" -> handleAnswer(msg)
                    "call.ice" -> handleIce(msg)
                    "call.end" -> handleRemoteEnd(msg)
                }
            }
        }
    }

    fun startCall(chatId: String, callType: String, peerName: String) {
        // Guards against starting a second call, since every call shares the single peer
        // connection and track fields.
        if (_state.value !is CallState.Idle) return   // уже на звонке
        // The caller creates the call id. Every later message for this call, from either side,
        // carries it.
        val callId = UUID.randomUUID().toString()
        scope.launch {
            // Берём имя инициатора из авторизованной сессии — пиру нужно отобразить
            // "Входящий звонок от <имя>".
            val callerName = myName()
            // `state` turns Outgoing only after `myName` returns. Until then, `endCall` sees Idle
            // and does nothing.
            _state.value = CallState.Outgoing(chatId, callId, callType, peerName)
            ensureFactory()
            loadIceServers()
            // A call cancelled while the ICE servers were loading is not set up after its reset.
            if (currentCallId() != callId) return@launch
            // Media must exist before the peer connection, because `createPeerConnection` attaches
            // whatever local tracks are set at that moment.
            createLocalMedia(callType)
            createPeerConnection()
            // Шлём приглашение; offer — после получения accept
            wsClient.send(
                WsMessage(
                    type = "call.invite",
                    chatId = chatId,
                    callId = callId,
                    callType = callType,
                    callerName = callerName,
                )
            )
        }
    }

    fun acceptCall() {
        // Only an Incoming call can be accepted. In any other state the call is a no-op.
        val current = _state.value as? CallState.Incoming ?: return
        scope.launch {
            ensureFactory()
            loadIceServers()
            // A call that ended, or was already accepted, while the ICE servers were loading is
            // not set up again.
            if (_state.value != current) return@launch
            // The peer connection is ready before call.accept goes out. The caller sends its offer
            // only after receiving accept, so `handleOffer` always finds `peerConnection` set.
            createLocalMedia(current.callType)
            createPeerConnection()
            _state.value = CallState.Active(current.chatId, current.callId, current.callType, current.peerName)
            CallRinger.stop()
            wsClient.send(WsMessage(type = "call.accept", chatId = current.chatId, callId = current.callId))
            // Incoming-сторона ждёт offer от caller'а и шлёт answer сам
        }
    }

    fun rejectCall() {
        // Active and Idle fall through to `endCall`. For Idle that does nothing.
        when (val current = _state.value) {
            is CallState.Incoming -> sendAndReset("call.reject", current.chatId, current.callId)
            // Declining our own outgoing call ends it for the callee as well, as endCall does.
            is CallState.Outgoing -> sendAndReset("call.end", current.chatId, current.callId)
            else -> endCall()
        }
    }

    fun endCall() {
        // Declining an incoming call is sent as call.reject. Every other live state sends
        // call.end.
        when (val current = _state.value) {
            is CallState.Outgoing -> sendAndReset("call.end", current.chatId, current.callId)
            is CallState.Incoming -> sendAndReset("call.reject", current.chatId, current.callId)
            is CallState.Active -> sendAndReset("call.end", current.chatId, current.callId)
            is CallState.Idle -> {}
        }
    }

    fun toggleMute() {
        // Without an audio track (no call set up yet), the flag stays as it is. The track changes
        // first, then the flag, so they agree. Example: isMuted false gives newMuted true, so the
        // track is disabled.
        val track = localAudioTrack ?: return
        val newMuted = !isMuted.value
        track.setEnabled(!newMuted)
        isMuted.value = newMuted
    }

    fun toggleCamera() {
        // Same pattern as mute. With no camera or an audio call, `localVideoTrack` is null and the
        // toggle does nothing.
        val track = localVideoTrack ?: return
        val newOn = !isCameraOn.value
        track.setEnabled(newOn)
        isCameraOn.value = newOn
    }

    fun toggleSpeaker() {
        // Только переключаем флаг
        isSpeakerOn.value = !isSpeakerOn.value
    }

    // ── Обработчики входящих WS-сигналов ────────────────────────────────────

    private fun sendAndReset(type: String, chatId: String, callId: String) {
        // chatId and callId are passed in as arguments, so the send does not depend on state that
        // the queued `reset` clears.
        scope.launch {
            wsClient.send(WsMessage(type = type, chatId = chatId, callId = callId))
        }
        reset()
    }

    private fun handleInvite(msg: WsMessage) {
        // An invite without a chat or call id is dropped. A missing call type defaults to audio,
        // and a missing name becomes empty.
        val chatId = msg.chatId ?: return
        val callId = msg.callId ?: return
        val callType = msg.callType ?: "audio"
        val callerName = msg.callerName ?: ""

        val current = _state.value
        // Re-invite для уже просигналенного звонка - игнорируем
        if (current is CallState.Incoming && current.callId == callId) return
        // Уже на другом звонке -> busy
        if (current !is CallState.Idle) {
            // The busy reply uses the new invite's ids and leaves the current call untouched.
            scope.launch { wsClient.send(WsMessage(type = "call.busy", chatId = chatId, callId = callId)) }
            return
        }
        _state.value = CallState.Incoming(chatId, callId, callType, callerName)
        // The ringer keeps going until `acceptCall`, `reset` or a remote end stops it.
        CallRinger.start()
    }

    private fun handleAccept(msg: WsMessage) {
        val current = _state.value as? CallState.Outgoing ?: return
        // A null callId counts as a match. Only an explicit, different id is ignored. Example:
        // Outgoing id A with accept id B → no change.
        if (msg.callId != null && msg.callId != current.callId) return

        // Incoming-сторона приняла - переводим нас в Active и шлём offer
        _state.value = CallState.Active(current.chatId, current.callId, current.callType, current.peerName)
        // Only the caller creates an offer, and it does so here, after the callee has built its
        // peer connection.
        createOfferAndSend()
    }

    private fun handleOffer(msg: WsMessage) {
        // Needs the connection made in `acceptCall`. An offer arriving before it exists is
        // dropped.
        val sdp = msg.sdp ?: return
        val pc = peerConnection ?: return
        val remoteDesc = RTCSessionDescription(
            if (sdp.type == "offer") RTCSdpType.OFFER else RTCSdpType.ANSWER,
            sdp.sdp,
        )
        // The chain runs set remote, then create answer, then set local. Each step runs in the
        // previous step's success callback, on WebRTC threads.
        pc.setRemoteDescription(remoteDesc, object : SetSessionDescriptionObserver {
            override fun onSuccess() {
                pc.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                    override fun onSuccess(answer: RTCSessionDescription) {
                        pc.setLocalDescription(answer, object : SetSessionDescriptionObserver {
                            override fun onSuccess() {}
                            override fun onFailure(error: String) { println("MangoChat setLocal answer failed: $error") }
                        })
                        // The answer is sent as soon as it is created, alongside
                        // `setLocalDescription`. It reuses the offer's ids, and its type name is
                        // lowercased, so ANSWER is sent as "answer".
                        scope.launch {
                            wsClient.send(
                                WsMessage(
                                    type = "call.answer",
                                    chatId = msg.chatId,
                                    callId = msg.callId,
                                    sdp = SdpPayload(answer.sdpType.name.lowercase(), answer.sdp),
                                )
                            )
                        }
                    }
                    override fun onFailure(error: String) { println("MangoChat createAnswer failed: $error") }
                })
            }
            override fun onFailure(error: String) { println("MangoChat setRemote offer failed: $error") }
        })
    }

    private fun handleAnswer(msg: WsMessage) {
        val sdp = msg.sdp ?: return
        val pc = peerConnection ?: return
        // The description is always built as ANSWER, whatever type the payload names.
        pc.setRemoteDescription(
            RTCSessionDescription(RTCSdpType.ANSWER, sdp.sdp),
            object : SetSessionDescriptionObserver {
                override fun onSuccess() {}
                override fun onFailure(error: String) { println("MangoChat setRemote answer failed: $error") }
            }
        )
    }

    private fun handleIce(msg: WsMessage) {
        val c = msg.candidate ?: return
        val pc = peerConnection ?: return
        // A candidate that arrives while `peerConnection` is null is dropped, not queued.
        pc.addIceCandidate(RTCIceCandidate(c.sdpMid, c.sdpMLineIndex, c.candidate))
    }

    private fun handleRemoteEnd(msg: WsMessage) {
        val current = _state.value
        val callId = msg.callId
        // A message without a callId, or one received while Idle, always resets. Otherwise it must
        // match the current call. Example: Active id A with call.end for id B → ignored.
        if (callId != null && current !is CallState.Idle) {
            val match = when (current) {
                is CallState.Outgoing -> current.callId
                is CallState.Incoming -> current.callId
                is CallState.Active -> current.callId
            }
            if (match != callId) return
        }
        reset()
    }

    // ── WebRTC-стадия ────────────────────────────────────────────────────────

    private fun ensureFactory() {
        // One factory serves every call. Later calls reuse it.
        if (factory != null) return
        factory = PeerConnectionFactory()
    }

    private suspend fun loadIceServers() {
        if (iceServers.isNotEmpty()) return
        // A failed request leaves the list empty, and so does an empty response. Either way the
        // next call tries again.
        iceServers = runCatching { apiService.getCallConfig().iceServers }.getOrDefault(emptyList())
    }

    private fun createLocalMedia(callType: String) {
        // Without a factory, nothing is created, and the peer connection gets no tracks.
        val factory = factory ?: return

        val audioOptions = AudioOptions().apply {
            echoCancellation = true
            autoGainControl = true
            noiseSuppression = true
            highpassFilter = true
        }
        // Every call, video or not, gets an audio track.
        val audioSource = factory.createAudioSource(audioOptions)
        localAudioTrack = factory.createAudioTrack("audio0", audioSource)

        if (callType == "video") {
            val devices = MediaDevices.getVideoCaptureDevices()
            // Первая камера в фиксированном режиме 640x480@30
            val device = devices.firstOrNull()
            // With no camera, a video call goes on with audio only, and `localVideoTrack` stays
            // null.
            if (device != null) {
                val src = VideoDeviceSource()
                src.setVideoCaptureDevice(device)
                src.setVideoCaptureCapability(VideoCaptureCapability(640, 480, 30))
                src.start()
                videoSource = src
                val track = factory.createVideoTrack("video0", src)
                localVideoTrack = track
                // The local preview is mirrored. The remote sink below is not.
                val sink = FrameSink(mirror = true) { localVideoFrame.value = it }
                trackSinkForPreview = sink
                track.addSink(sink)
            }
        }
    }

    private fun createPeerConnection() {
        val factory = factory ?: return
        val config = RTCConfiguration().apply {
            // Entries with no URLs are skipped. `credential` maps to the WebRTC password.
            this.iceServers = this@CallManager.iceServers.mapNotNull { srv ->
                if (srv.urls.isEmpty()) null
                else RTCIceServer().apply {
                    urls = srv.urls
                    username = srv.username
                    password = srv.credential
                }
            }
        }
        // The observer callbacks come from WebRTC's own threads. That is why the ICE send is moved
        // into the Main scope, and why currentChatId and currentCallId are read there rather than
        // at callback time.
        // The connection belongs to the call that is current now; its state changes are ignored
        // once another call has taken over.
        val callId = currentCallId()
        val pc = factory.createPeerConnection(config, object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                scope.launch {
                    val chatId = currentChatId() ?: return@launch
                    val callId = currentCallId() ?: return@launch
                    wsClient.send(
                        WsMessage(
                            type = "call.ice",
                            chatId = chatId,
                            callId = callId,
                            candidate = CandidatePayload(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex),
                        )
                    )
                }
            }
            override fun onAddTrack(receiver: RTCRtpReceiver, streams: Array<MediaStream>) {
                // Only video tracks get a sink here. Other track kinds are not attached to
                // anything in this class.
                val track = receiver.track
                if (track is VideoTrack) {
                    val sink = FrameSink(mirror = false) { remoteVideoFrame.value = it }
                    remoteSink = sink
                    track.addSink(sink)
                }
            }
            override fun onConnectionChange(state: RTCPeerConnectionState) {
                // При failed или closed - завершаем звонок; disconnected может восстановиться,
                // а если нет, переходит в failed
                if ((state == RTCPeerConnectionState.FAILED || state == RTCPeerConnectionState.CLOSED) &&
                    currentCallId() == callId
                ) {
                    reset()
                }
            }
        }) ?: return

        // Both local tracks share the stream id "stream0", so the remote side sees them as one
        // stream.
        localAudioTrack?.let { pc.addTrack(it, listOf("stream0")) }
        localVideoTrack?.let { pc.addTrack(it, listOf("stream0")) }
        // Assigned only after the tracks are added. If creation returns null, `peerConnection`
        // keeps its old value, which is null after a reset.
        peerConnection = pc
    }

    private fun createOfferAndSend() {
        // Called only from `handleAccept`, on the caller side, after the state has become Active.
        val pc = peerConnection ?: return
        pc.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(desc: RTCSessionDescription) {
                pc.setLocalDescription(desc, object : SetSessionDescriptionObserver {
                    override fun onSuccess() {}
                    override fun onFailure(error: String) { println("MangoChat setLocal offer failed: $error") }
                })
                scope.launch {
                    // The ids are read in Main at send time. If the call was reset after the offer
                    // was created, the offer is not sent.
                    val chatId = currentChatId() ?: return@launch
                    val callId = currentCallId() ?: return@launch
                    wsClient.send(
                        WsMessage(
                            type = "call.offer",
                            chatId = chatId,
                            callId = callId,
                            sdp = SdpPayload(desc.sdpType.name.lowercase(), desc.sdp),
                        )
                    )
                }
            }
            override fun onFailure(error: String) { println("MangoChat createOffer failed: $error") }
        })
    }

    private fun reset() {
        // Teardown runs in Main, so it cannot interleave with the signal handlers. Each release is
        // wrapped in runCatching, so one failure does not skip the rest.
        scope.launch {
            CallRinger.stop()
            // Capture stops before the source is disposed, and the preview sink is removed before
            // its track is disposed.
            runCatching { videoSource?.stop() }
            runCatching { videoSource?.dispose() }
            videoSource = null
            runCatching { localVideoTrack?.removeSink(trackSinkForPreview) }
            runCatching { localVideoTrack?.dispose() }
            localVideoTrack = null
            runCatching { localAudioTrack?.dispose() }
            localAudioTrack = null
            // Closing may trigger `onConnectionChange` CLOSED. That callback resets again only if
            // the call id still matches.
            runCatching { peerConnection?.close() }
            peerConnection = null
            remoteSink = null
            localVideoFrame.value = null
            remoteVideoFrame.value = null
            isMuted.value = false
            isCameraOn.value = true
            isSpeakerOn.value = false
            // The state goes Idle last. The UI sees the call end only after the flags and frames
            // are cleared.
            _state.value = CallState.Idle
        }
    }

    /**
     * Maps each call state to its chat id. Idle gives null, and callers use that null to stop.
     */
    private fun currentChatId(): String? = when (val s = _state.value) {
        is CallState.Outgoing -> s.chatId
        is CallState.Incoming -> s.chatId
        is CallState.Active -> s.chatId
        CallState.Idle -> null
    }
    /**
     * Maps each call state to its call id. The stale-call checks in `startCall` and
     * `createPeerConnection` compare against this value.
     */
    private fun currentCallId(): String? = when (val s = _state.value) {
        is CallState.Outgoing -> s.callId
        is CallState.Incoming -> s.callId
        is CallState.Active -> s.callId
        CallState.Idle -> null
    }

    private suspend fun myName(): String {
        // Takes the first emitted session state. A failure there counts as no session.
        val session = runCatching { sessionManager.state.first() }.getOrNull()
        val user = (session as? SessionState.Authenticated)?.user
        // Falls back from a non-blank display name to the username, then to the fixed literal.
        // Example: a display name of "  " with username "ann" gives "ann".
        return user?.displayName?.takeIf { it.isNotBlank() } ?: user?.username ?: "Я"
    }
}
