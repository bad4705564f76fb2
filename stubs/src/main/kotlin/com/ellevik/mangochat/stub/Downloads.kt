package com.ellevik.mangochat.stub

import io.ktor.http.*
import io.ktor.server.response.*
import io.ktor.server.routing.*
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.delay
import kotlinx.serialization.json.*
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Properties are read on each request, since tests change them while the server runs.
private fun desktopVersion() = System.getProperty("stub.desktop.version") ?: "1.0.3"
private fun notes() = System.getProperty("stub.desktop.notes") ?: "Исправления и улучшения"

private val installerName = Regex("""MangoChat-(.+?)(\.msi|-portable\.zip)""")

/** Placeholder installer bytes for a file name such as MangoChat-1.0.3.msi; the same name always gives the same bytes. */
fun installerBytes(name: String): ByteArray? {
    val (version, kind) = installerName.matchEntire(name)?.destructured ?: return null
    val text = "MangoChat $version ${kind.trimStart('-', '.')}: placeholder made by the stub server, not a real installer\n".toByteArray()
    if (kind != "-portable.zip") return text
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("MangoChat.exe").apply { time = 0 }) // fixed time keeps the zip identical
        zip.write(text)
        zip.closeEntry()
    }
    return out.toByteArray()
}

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** url, sha256 and size of one installer; with stub.wrongSha=true the sha256 is that of other bytes. */
private fun installerInfo(name: String): JsonObject {
    val bytes = installerBytes(name)!!
    val wrong = System.getProperty("stub.wrongSha") == "true"
    return buildJsonObject {
        put("url", "https://downloads.example/files/$name")
        put("sha256", sha256(if (wrong) bytes + 0 else bytes))
        put("size", bytes.size.toLong())
    }
}

/** The downloads host (downloads.example): update manifests and the installer files. */
fun Route.downloads() {
    get("/desktop/latest.json") {
        val v = desktopVersion()
        call.respond(buildJsonObject {
            put("version", v)
            put("notes", notes())
            putJsonObject("installers") {
                put("msi", installerInfo("MangoChat-$v.msi"))
                put("portable", installerInfo("MangoChat-$v-portable.zip"))
            }
        })
    }
    get("/files/{name}") {
        val bytes = installerBytes(call.parameters["name"]!!) ?: return@get call.respond(HttpStatusCode.NotFound)
        // Sent in ten steps over about a second, so that a person sees the download's progress.
        call.respondBytesWriter(ContentType.Application.OctetStream, contentLength = bytes.size.toLong()) {
            val step = bytes.size / 10 + 1
            for (from in bytes.indices step step) {
                writeFully(bytes, from, minOf(from + step, bytes.size))
                flush()
                delay(100)
            }
        }
    }
}
