/*
 * Plays one audio file at a time through a single held MediaPlayer, with optional speed and
 * looping. onDone is called when playback finishes, errors, or cannot start. It is never called on
 * an explicit stop().
 */
package com.brararia.app

import android.media.MediaPlayer
import android.media.PlaybackParams
import java.io.File

// Minimal singleton MediaPlayer; a new play() releases the previous player.
object Player {
    private var mp: MediaPlayer? = null

    fun play(file: File, speed: Float = 1f, loop: Boolean = false, onDone: () -> Unit = {}) {
        stop()
        // A missing file is reported as done at once, so callers waiting on onDone are not left
        // hanging.
        if (!file.exists()) { onDone(); return }
        var p: MediaPlayer? = null
        try {
            p = MediaPlayer()
            p.setDataSource(file.absolutePath)
            p.isLooping = loop
            // In loop mode playback ends only through stop(), so onDone never fires for looping
            // play.
            p.setOnCompletionListener { if (!loop) { stop(); onDone() } }
            p.setOnErrorListener { _, _, _ -> stop(); onDone(); true }
            p.prepare()
            try {
                // Speed is applied after prepare(). If the speed cannot be set, playback still
                // starts.
                p.playbackParams = PlaybackParams().setSpeed(speed)
            } catch (_: Exception) { /* play at normal speed */ }
            p.start()
            // mp is set only after start succeeds; on failure the local player is released
            // directly.
            mp = p
        } catch (_: Exception) { p?.release(); stop(); onDone() }
    }

    fun stop() {
        try { mp?.release() } catch (_: Exception) {}
        mp = null
    }
}
