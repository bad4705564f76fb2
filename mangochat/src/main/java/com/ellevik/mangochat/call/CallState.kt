/*
 * Sealed set of call-screen states: Idle carries nothing, while Outgoing, Incoming and Active each
 * carry the same chat, call, type and peer fields.
 */
package com.ellevik.mangochat.call

/** Call UI state. */
sealed interface CallState {
    data object Idle : CallState
    data class Outgoing(val chatId: String, val callId: String, val callType: String, val peerName: String) : CallState
    data class Incoming(val chatId: String, val callId: String, val callType: String, val peerName: String) : CallState
    data class Active(val chatId: String, val callId: String, val callType: String, val peerName: String) : CallState
}
