package com.ellevik.mangochat.ui.util

import com.ellevik.mangochat.App
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

/** Зацикленная мелодия входящего звонка. */
object CallRinger {
    private var clip: Clip? = null

    fun start() {
        // With sound disabled the ringer never starts.
        if (!App.container.soundSettings.enabled.value) return
        // Stops any current clip first, so repeated calls never leave two loops playing.
        stop()
        try {
            // A missing resource returns quietly with no clip.
            val resource = CallRinger::class.java.getResourceAsStream("/ringtone.wav") ?: return
            // The clip keeps its own copy of the sound, so both streams are closed once it is open,
            // or when opening fails. Buffered, since reading the format needs mark and reset, which
            // a stream from a jar lacks.
            resource.use {
                AudioSystem.getAudioInputStream(it.buffered()).use { ais ->
                    val c = AudioSystem.getClip()
                    c.open(ais)
                    c.loop(Clip.LOOP_CONTINUOUSLY)
                    clip = c
                }
            }
        } catch (e: Exception) {
            println("MangoChat ringer failed: ${e.message}")
        }
    }

    fun stop() {
        runCatching { clip?.stop() }
        runCatching { clip?.close() }
        clip = null
    }
}
