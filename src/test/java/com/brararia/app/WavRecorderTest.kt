/*
 * Records through WavRecorder from a shadow mic that hands out a fixed number of loud bytes and
 * then nothing. The test stops the take to a temp file and checks the WAV header field by field; a
 * take too short to keep returns null.
 */
package com.brararia.app

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** WavRecorder: a take becomes a 16 kHz mono 16-bit WAV; a take under 0.1 s becomes nothing. */
@RunWith(RobolectricTestRunner::class)
class WavRecorderTest {
    /** A mic that gives [bytes] bytes of loud audio, then silence. */
    private fun take(bytes: Int): File? {
        var left = bytes
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                    Thread.sleep(5)
                    // Once the byte budget is spent, every read returns 0, so the recorder gets no
                    // more audio.
                    val k = minOf(n, left); left -= k
                    for (i in off until off + k) b[i] = if (i % 2 == 1) 0x30 else 0
                    return k
                }
            }
        }
        val r = WavRecorder()
        assertTrue(r.start())
        // The 300 ms pause lets the recorder's reads use up the whole budget before the take is
        // stopped.
        Thread.sleep(300)
        assertTrue(r.heardSound)
        return r.stopToWav(File.createTempFile("take", ".wav"))
    }

    @Test fun aTakeIsAWav_aTooShortOneIsNot() {
        val wav = take(6400)!!.readBytes()
        // The file is a 44-byte header followed by all 6400 data bytes.
        assertEquals(44 + 6400, wav.size)
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is 36 + 6400, the file size minus the first 8 bytes.
        assertEquals("RIFF", String(wav, 0, 4)); assertEquals(36 + 6400, h.getInt(4)); assertEquals("WAVEfmt ", String(wav, 8, 8))
        // The format chunk is 16 bytes: PCM (1), mono, 16000 Hz, byte rate 32000 = 16000 × 1
        // channel × 2 bytes, block align 2, and 16 bits per sample.
        assertEquals(listOf(16, 1, 1, 16000, 32000, 2, 16), listOf(h.getInt(16), h.getShort(20).toInt(), h.getShort(22).toInt(), h.getInt(24), h.getInt(28), h.getShort(32).toInt(), h.getShort(34).toInt()))
        assertEquals("data", String(wav, 36, 4)); assertEquals(6400, h.getInt(40))
        // 3000 bytes are 1500 samples, or 0.09375 s, which is under 0.1 s, so the result is null.
        // The 6400 bytes above are 0.2 s.
        assertNull(take(3000))
    }
}
