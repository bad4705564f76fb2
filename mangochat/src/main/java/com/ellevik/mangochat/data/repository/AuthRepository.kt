/*
 * Signs the user up or in through the API, stores the returned token and user in the session, and
 * reports any failure as a failed Result instead of throwing.
 */
package com.ellevik.mangochat.data.repository

import com.ellevik.mangochat.data.model.LoginRequest
import com.ellevik.mangochat.data.model.RegisterRequest
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.SessionManager
import com.ellevik.mangochat.data.remote.ApiService

class AuthRepository(
    private val api: ApiService,
    private val session: SessionManager,
) {
    suspend fun register(req: RegisterRequest): Result<User> = runCatching {
        val resp = api.register(req)
        // The session is saved only after the call returns, so a failed request leaves it
        // untouched.
        session.save(resp.token, resp.user)
        resp.user
    }

    suspend fun login(email: String, password: String): Result<User> = runCatching {
        val resp = api.login(LoginRequest(email, password))
        session.save(resp.token, resp.user)
        resp.user
    }

    suspend fun logout() {
        session.clear()
    }
}
