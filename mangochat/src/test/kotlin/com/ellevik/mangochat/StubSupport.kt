package com.ellevik.mangochat

import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.di.AppContainer
import com.ellevik.mangochat.stub.startStubServer
import com.ellevik.mangochat.ui.viewmodel.ChatViewModel
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** The stub server on 127.0.0.2:443 (see the surefire settings), started once for all tests. */
private val stub by lazy { startStubServer() }

/**
 * Reading the lazy value starts the server on the first call only; later calls do nothing.
 */
fun ensureStub() {
    stub
}

/** A fresh program, as main() builds it, with its own home folder. */
fun newContainer(): AppContainer {
    ensureStub()
    // Each call makes a new temporary folder, so two containers never share a home.
    System.setProperty("user.home", Files.createTempDirectory("mangochat-home").toString())
    return AppContainer().also { App.container = it }
}

/**
 * The first 8 characters of a random UUID, e.g. "alice" gives "alice1b9d6bcd". This keeps names
 * and emails distinct across tests that share one long-running stub.
 */
fun unique(prefix: String) = prefix + UUID.randomUUID().toString().take(8)

/** Registers a new user (password "secret1") and opens the socket, as signing in does. */
suspend fun AppContainer.signUp(prefix: String): User {
    val name = unique(prefix)
    val user = authRepository.register(RegisterRequest(name, "$name@test.example", "secret1", "Имя $name")).getOrThrow()
    // The !! throws if registering left no token.
    startWs(sessionManager.token()!!)
    return user
}

/**
 * Throws a timeout exception if no value matches within timeoutMs.
 */
suspend fun <T> Flow<T>.await(timeoutMs: Long = 15_000, until: (T) -> Boolean): T = withTimeout(timeoutMs) { first(until) }

/** Repeats typing from [from] until [to] shows it: both sockets are then up. */
suspend fun handshake(from: ChatViewModel, to: ChatViewModel, fromId: String) {
    // The first typing events can go out before the other socket is connected, so they are resent
    // every 200 ms.
    withTimeout(15_000) {
        while (fromId !in to.typingUsers.value) {
            from.sendTyping(true)
            delay(200)
        }
    }
    from.sendTyping(false)
    // Waits for the stop to arrive, so the next step starts with an empty typingUsers.
    to.typingUsers.await { fromId !in it }
}
