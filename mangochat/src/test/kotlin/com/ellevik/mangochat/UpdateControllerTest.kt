/*
 * Tests version comparison and UpdateController against the stub server. The stub's offered
 * desktop version and checksum mode are set per test through system properties and cleared after
 * each test. checkNow runs before update is read, and install results are awaited on installState.
 */
package com.ellevik.mangochat

import com.ellevik.mangochat.data.remote.isVersionNewer
import com.ellevik.mangochat.updater.InstallState
import com.ellevik.mangochat.updater.UpdateController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateControllerTest {
    /**
     * A single scope is shared by every controller in this class.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Sets the version the stub offers and whether it reports a wrong checksum.
     */
    private fun serve(version: String, wrongSha: Boolean = false) {
        ensureStub()
        System.setProperty("stub.desktop.version", version)
        System.setProperty("stub.wrongSha", wrongSha.toString())
    }

    /**
     * Clearing the properties keeps one test's version from leaking into the next.
     */
    @AfterEach
    fun reset() {
        System.clearProperty("stub.desktop.version")
        System.clearProperty("stub.wrongSha")
    }

    @Test
    fun `versions compare part by part as numbers`() {
        // 1.10 counts as newer than 1.9 because 10 > 9 as numbers, even though it sorts lower as
        // text, and 1.2 is not newer than 1.2.0.
        assertTrue(isVersionNewer("1.10", "1.9"))
        assertFalse(isVersionNewer("1.2", "1.2.0"))
    }

    @Test
    fun `only a newer version is offered, and a dismissed one stays hidden`() = runBlocking {
        // 1.0.3 is not offered but 1.0.4 is, and after dismiss the same controller hides 1.0.4 on
        // its next check.
        serve("1.0.3")
        assertNull(UpdateController(scope).apply { checkNow() }.update.value)
        serve("1.0.4")
        val updates = UpdateController(scope)
        updates.checkNow()
        assertEquals("1.0.4", updates.update.value?.version)
        updates.dismiss()
        updates.checkNow()
        assertNull(updates.update.value)
    }

    @Test
    fun `a wrong sha256 fails and removes the download, the right one passes the check`() = runBlocking<Unit> {
        serve("1.0.6", wrongSha = true)
        // The download's path depends only on the version, so both runs below watch the same file.
        val download = File(System.getProperty("java.io.tmpdir"), "mangochat-update-1.0.6.zip")
        val bad = UpdateController(scope).apply { checkNow() }
        // install gets an onExit that does nothing.
        bad.install { }
        assertEquals(InstallState.Failed("Контрольная сумма не совпала"), bad.installState.await { it is InstallState.Failed })
        // The file goes just after the state is set.
        withTimeout(5_000) { while (download.exists()) delay(50) }

        // With the right checksum the check passes, the download is kept, and the test deletes it
        // itself.
        serve("1.0.6")
        val good = UpdateController(scope).apply { checkNow() }
        good.install { }
        // No folder with MangoChat.exe holds these classes, so the portable install stops after the check.
        assertEquals(InstallState.Failed("Не удалось определить папку приложения"), good.installState.await { it is InstallState.Failed })
        assertTrue(download.exists())
        download.delete()
    }
}
