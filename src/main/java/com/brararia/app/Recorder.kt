/*
 * Records microphone audio into a given file between start() and stop(). The held recorder is
 * non-null exactly while isRecording is true. Both methods release the MediaRecorder on failure
 * and report success as a Boolean.
 */
package com.brararia.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

// MediaRecorder: AAC audio in an MPEG-4 container.
class Recorder {
    private var recorder: MediaRecorder? = null
    var isRecording: Boolean = false
        private set

    fun start(ctx: Context, out: File): Boolean {
        var r: MediaRecorder? = null
        return try {
            // From API 31 (S) the context-taking constructor is used; older versions fall back to
            // the deprecated no-argument one.
            r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Encodes at 96,000 bits per second with 44,100 samples per second.
            r.setAudioEncodingBitRate(96_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            // The recorder is stored only after start() succeeds, so a failure never leaves
            // isRecording true.
            recorder = r
            isRecording = true
            true
        } catch (_: Exception) {
            r?.release()
            // On failure this also releases any recorder kept from an earlier successful start,
            // leaving no recorder held.
            recorder?.release()
            recorder = null
            isRecording = false
            false
        }
    }

    fun stop(): Boolean {
        // With no active recording it returns false and touches nothing.
        val r = recorder ?: return false
        return try {
            // MediaRecorder.stop() can throw, for example when stopped before any audio was
            // captured. The catch still releases the recorder, clears state and returns false.
            r.stop(); r.release()
            recorder = null; isRecording = false
            true
        } catch (_: Exception) {
            r.release()
            recorder = null; isRecording = false
            false
        }
    }
}
