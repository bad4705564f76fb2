package com.ellevik.mangochat.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Общий Ktor-клиент для проверки обновлений (UpdateService).
 */
object UpdateHttp {
    /**
     * Unknown keys are ignored so that new manifest fields do not break parsing. Lenient mode
     * accepts JSON that is not strictly valid.
     */
    private val jsonConfig = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The client is built on first use and then shared.
     */
    val client: HttpClient by lazy {
        HttpClient(Java) {
            // Ответы 4xx/5xx не превращаются в исключения на уровне клиента.
            expectSuccess = false
            install(ContentNegotiation) {
                json(jsonConfig)
            }
        }
    }
}
