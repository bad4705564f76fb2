package com.ellevik.mangochat

import com.ellevik.mangochat.data.prefs.NotificationPrefs
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NotificationScheduleTest {

    @Test
    fun `shouldNotify follows the window, across midnight too`() = runBlocking {
        val settings = newContainer().notificationSettings
        // Minutes since midnight, 0 to 1439.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // floorMod keeps the result in range, e.g. now 30 with offset -60 gives 1410.
        fun at(offset: Int) = Math.floorMod(now + offset, 24 * 60)
        suspend fun allows(start: Int, end: Int, enabled: Boolean = true): Boolean {
            settings.save(NotificationPrefs(enabled, start, end))
            return settings.shouldNotify()
        }
        // Each window and its complement: one of the two wraps midnight, whatever the time is.
        assertEquals(true, allows(at(-60), at(60)))
        assertEquals(false, allows(at(60), at(-60)))
        assertEquals(false, allows(at(30), at(90)))
        assertEquals(true, allows(at(90), at(30)))
        // Equal start and end allow nothing; a disabled schedule allows everything.
        assertEquals(false, allows(at(0), at(0)))
        assertEquals(true, allows(at(30), at(90), enabled = false))
    }
}
