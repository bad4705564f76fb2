package com.ellevik.mangochat.data.remote

/**
 * Root URL of the backend.
 */
object ApiConfig {
    /**
     * Constant, so it is inlined at compile time; changing it needs a rebuild of every user.
     */
    const val BASE_URL: String = "https://api.example"
}
