/*
 * Synthesizes a two-note chime in memory as 16-bit mono PCM and plays it once through a Java Sound
 * clip. play checks the sound and schedule settings, builds each tone with writeTone, and keeps
 * the clip so a later play or stop can halt and release it.
 */
package com.ellevik.mangochat.ui.util

import com.ellevik.mangochat.App
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import kotlin.math.sin

/** Двутоновый сигнал новых сообщений. */
object MessageChime {
    private var clip: Clip? = null

    fun play() {
        if (!App.container.soundSettings.enabled.value) return
        // Outside the user's notification schedule new messages stay silent.
        if (!App.container.notificationSettings.shouldNotify()) return
        runCatching {
            stop()
            val sampleRate = 44100f
            // The samples are signed and little-endian, matching the low-byte-first writes in
            // writeTone.
            val format = AudioFormat(sampleRate, 16, 1, true, false)
            val buf = ByteArrayOutputStream()
            writeTone(sampleRate, buf, freq = 660.0, ms = 95)
            writeTone(sampleRate, buf, freq = 880.0, ms = 140)

            // The length is counted in frames, so the byte count is halved: each mono 16-bit frame
            // is two bytes.
            val ais = AudioInputStream(ByteArrayInputStream(buf.toByteArray()), format, (buf.size().toLong() / 2))
            val c = AudioSystem.getClip()
            c.open(ais)
            c.start()
            clip = c
        }
    }

    fun stop() {
        runCatching { clip?.stop() }
        runCatching { clip?.close() }
        clip = null
    }

    private fun writeTone(sampleRate: Float, buf: ByteArrayOutputStream, freq: Double, ms: Int) {
        // At 44100 Hz, 95 ms gives 4189 samples and 140 ms gives 6174.
        val n = (sampleRate * ms / 1000).toInt()
        // The envelope fades in over 529 samples and out over the last 1323 samples at 44100 Hz.
        val attack = (sampleRate * 0.012).toInt()
        val release = (sampleRate * 0.03).toInt()

        for (i in 0 until n) {
            val t = i / sampleRate
            val attackEnv = if (attack > 0) (i.toDouble() / attack).coerceAtMost(1.0) else 1.0
            val releaseEnv = if (release > 0) ((n - i).toDouble() / release).coerceAtMost(1.0) else 1.0
            // The 0.45 factor scales peaks to about 14745 of the 32767 range.
            val v = sin(2.0 * Math.PI * freq * t) * attackEnv * releaseEnv * 0.45
            val s = (v * 32767).toInt()
            buf.write(s and 0xFF)
            buf.write((s shr 8) and 0xFF)
        }
    }
}
