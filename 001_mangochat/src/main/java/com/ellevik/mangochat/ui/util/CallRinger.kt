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
            val ais = AudioSystem.getAudioInputStream(resource)
            val c = AudioSystem.getClip()
            c.open(ais)
            c.loop(Clip.LOOP_CONTINUOUSLY)
            clip = c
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
