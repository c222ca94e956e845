/*
 * Renders text to an audio file through the platform TextToSpeech engine from a coroutine. The
 * init callback sets ready; synthToFile waits on it, registers a listener, starts synthesis and
 * suspends until the listener or a rejected start resumes it.
 */
package com.brararia.app

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class SystemTts(ctx: Context) {
    private var ready = false
    private val tts = TextToSpeech(ctx.applicationContext) { ready = (it == TextToSpeech.SUCCESS) }

    /** Synthesize [text] in [locale] into the [out] file; true if a non-trivial file was written. */
    suspend fun synthToFile(text: String, out: File, locale: Locale = Locale.US): Boolean {
        if (!ready) {                       // brief wait for engine init
            var waited = 0
            // Polls every 100 ms up to 3000 ms, 30 checks at most, then returns false.
            while (!ready && waited < 3000) { delay(100); waited += 100 }
            if (!ready) return false
        }
        tts.language = locale
        val id = "yiko-" + System.currentTimeMillis()
        return suspendCancellableCoroutine { cont ->
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    // Only this call's id counts, and isActive prevents a double resume; success
                    // needs a file over 200 bytes.
                    if (utteranceId == id && cont.isActive) cont.resume(out.exists() && out.length() > 200)
                }
                @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) {
                    if (utteranceId == id && cont.isActive) cont.resume(false)
                }
            })
            val res = tts.synthesizeToFile(text, null, out, id)
            // A rejected request resumes with false at once.
            if (res != TextToSpeech.SUCCESS && cont.isActive) cont.resume(false)
        }
    }
}
