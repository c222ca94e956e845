/*
 * Records 16 kHz mono 16-bit microphone audio into memory and writes it out as a WAV file. start()
 * opens an AudioRecord and spawns a reader thread that appends each block to a byte buffer and
 * publishes that block's peak as level. stopToWav() clears isRecording so the loop ends, joins the
 * thread, releases the recorder and writes the buffered PCM after a 44-byte RIFF header.
 * stopToWav() returns null unless start() succeeded first, and the volatile flags are read across
 * threads while recording runs.
 */
package com.brararia.app

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

/**
 * Minimal 16-bit PCM mono recorder that also exposes a live [0..1] input level.
 */
class WavRecorder {
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var pcm: ByteArrayOutputStream? = null
    private var startedAt = 0L
    /**
     * Set by the caller's thread and polled by the reader loop, so it must stay volatile for
     * stopToWav to end the loop.
     */
    @Volatile var isRecording = false
        private set
    /** Current input amplitude, normalized [0..1], updated while recording. */
    @Volatile var level = 0f
        private set
    /** True once any audio crossed a small floor. */
    @Volatile var heardSound = false
        private set
    /**
     * Reads 0 when idle because stopToWav resets startedAt to 0.
     */
    val elapsedMs: Long
        get() = if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        var r: AudioRecord? = null
        return try {
            val sr = 16000
            val ch = AudioFormat.CHANNEL_IN_MONO
            val enc = AudioFormat.ENCODING_PCM_16BIT
            // If this or the constructor fails, the catch below releases whatever was created and
            // start returns false.
            val buf = AudioRecord.getMinBufferSize(sr, ch, enc)
            r = AudioRecord(MediaRecorder.AudioSource.MIC, sr, ch, enc, buf * 4)
            r.startRecording()
            record = r
            isRecording = true
            startedAt = System.currentTimeMillis()
            level = 0f; heardSound = false
            val out = ByteArrayOutputStream(); pcm = out
            thread = Thread {
                val tmp = ByteArray(4096)
                while (isRecording) {
                    val n = r.read(tmp, 0, tmp.size)
                    if (n > 0) {
                        out.write(tmp, 0, n)
                        // Peak amplitude of this block → normalized level.
                        var peak = 0
                        var i = 0
                        while (i + 1 < n) {
                            // Builds a little-endian sample: the low byte is masked to stop sign
                            // extension and toShort restores the sign. For example, bytes
                            // 0x00,0x80 give -32768, abs 32768 and level 1.0.
                            val s = (tmp[i + 1].toInt() shl 8) or (tmp[i].toInt() and 0xFF)
                            val v = kotlin.math.abs(s.toShort().toInt())
                            if (v > peak) peak = v
                            i += 2
                        }
                        val lv = (peak / 32768f).coerceIn(0f, 1f)
                        level = lv
                        // Needs a peak above roughly 1966 of 32768 in one block; the flag stays
                        // true until the next start.
                        if (lv > 0.06f) heardSound = true
                    }
                }
            }.apply { start() }
            true
        } catch (e: Exception) { isRecording = false; r?.release(); record?.release(); record = null; false }
    }

    fun stopToWav(out: File): File? {
        if (!isRecording) return null
        isRecording = false; level = 0f
        // Waits up to 500 ms for the loop's in-progress read to return before the recorder is
        // stopped.
        try { thread?.join(500) } catch (e: Exception) {}
        try { record?.stop() } catch (e: Exception) {}
        record?.release(); record = null
        val pcmData = pcm?.toByteArray() ?: return null
        pcm = null; startedAt = 0
        if (pcmData.size < 3200) return null // shorter than 0.1s
        val rate = 16000; val bits = 16; val ch = 1
        // byteRate is 16000*1*16/8 = 32000 bytes per second, and blockAlign is 2 bytes per sample
        // frame.
        val byteRate = rate * ch * bits / 8; val blockAlign = (ch * bits / 8).toShort()
        try {
            // WAV header fields are little-endian; DataOutputStream writes big-endian.
            DataOutputStream(BufferedOutputStream(out.outputStream())).use { o ->
                o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + pcmData.size)); o.writeBytes("WAVE")
                o.writeBytes("fmt "); o.writeInt(Integer.reverseBytes(16))
                // Format tag 1 marks uncompressed PCM.
                o.writeShort(java.lang.Short.reverseBytes(1.toShort()).toInt())
                o.writeShort(java.lang.Short.reverseBytes(ch.toShort()).toInt())
                o.writeInt(Integer.reverseBytes(rate)); o.writeInt(Integer.reverseBytes(byteRate))
                o.writeShort(java.lang.Short.reverseBytes(blockAlign).toInt())
                o.writeShort(java.lang.Short.reverseBytes(bits.toShort()).toInt())
                o.writeBytes("data"); o.writeInt(Integer.reverseBytes(pcmData.size)); o.write(pcmData)
            }
            return out
        } catch (e: Exception) { return null }
    }
}
