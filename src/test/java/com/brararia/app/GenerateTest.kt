/*
 * Drives AppViewModel's generation inside a launched app. model signs in and launches a new
 * activity, so each call gets its own view model. made sets the target language, starts generate
 * and polls until the stream and the explain call are both finished. Each test sets TestBackend
 * routes before it calls made. Counting the recorded generate requests shows whether a prewarm's
 * request was reused or a new one was sent.
 */
package com.brararia.app

import android.speech.tts.TextToSpeech
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Generate.kt, the prewarm it adopts, and the native audio it starts, through the view model. */
class GenerateTest : AppTest() {
    private fun model() = signIn().let { launch(); vm }
    private fun AppViewModel.made(zh: String, target: String = "en") = apply {
        setTarget(target); generate(zh) {}
        // Both flags are checked because the explain call still runs after the stream has ended.
        until { genState != GenState.Streaming && !detailLoading }
    }

    @Test fun theFirstLineIsTheSentence_cantoneseKeepsTheSecondAsJyutping() {
        // The first line, trimmed, becomes the sentence. For yue the trimmed " nei5 hou2 " line
        // after the blank line becomes the jyutping, and explain's value is ignored.
        TestBackend.routes["/v1/generate"] = { TestBackend.stream(" Nei hou\n\n nei5 hou2 \n") }
        TestBackend.routes["/v1/explain"] = { TestBackend.json("""{"why":"w","jyutping":"from explain"}""") }
        with(model().made("你好", "yue").current!!) { assertEquals("Nei hou", en); assertEquals("nei5 hou2", jyutping); assertEquals("w", why) }
        // For en the second line is not used, and the jyutping comes from explain.
        with(model().made("你好", "en").current!!) { assertEquals("Nei hou", en); assertEquals("from explain", jyutping) }
        TestBackend.routes["/v1/generate"] = { TestBackend.stream("Nei hou") }
        // With a single line and target yue, the jyutping also falls back to explain's.
        assertEquals("from explain", model().made("你好", "yue").current!!.jyutping)
    }

    @Test fun aBlankResultOrAServerErrorEndsInItsMessage_retryOnlyWhenItCanHelp() {
        TestBackend.routes["/v1/generate"] = { TestBackend.stream("  \n ") }
        // A reply of only whitespace counts as no result: the generic message, with retry allowed.
        with(model().made("你好")) { assertEquals(GenState.Error("这次没生成出来，再试一次通常就好。"), genState); assertTrue(genErrorRetryable) }
        TestBackend.routes["/v1/generate"] = { TestBackend.error(400, "这句话太长了。", retryable = false) }
        // A non-retryable server error shows the server's own message and leaves current null.
        with(model().made("你好")) { assertEquals(GenState.Error("这句话太长了。"), genState); assertFalse(genErrorRetryable); assertNull(current) }
    }

    @Test fun aRunningPrewarmIsAdopted_aDroppedOneIsNot() {
        // Sending 16 bytes per 100 ms keeps the prewarm's stream open while made runs, so made can
        // only reuse it by joining it.
        TestBackend.routes["/v1/generate"] = { TestBackend.stream("See you tomorrow.").throttleBody(16, 100, TimeUnit.MILLISECONDS) }
        val m = model()
        // Two prewarms of the same text, plus a made with surrounding spaces, all share one
        // request, so the text must be trimmed before it is matched.
        m.prewarm("明天见"); m.prewarm("明天见")
        m.made(" 明天见 ")
        assertEquals(1, TestBackend.called("/v1/generate").size)
        assertEquals("See you tomorrow.", m.current!!.en)
        // The second prewarm is request 2; once it is dropped, made sends request 3, even though
        // the prewarm had already finished.
        m.prewarm("明天再见"); until { m.warmDone }
        m.dropPrewarm(); m.made("明天再见")
        assertEquals(3, TestBackend.called("/v1/generate").size)
        assertEquals("See you tomorrow.", m.current!!.en)
        // A connection cut partway through the body ends in the generic error, not in the partial
        // text.
        TestBackend.routes["/v1/generate"] = { TestBackend.stream("See you on Friday.").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        m.prewarm("周五见"); m.made("周五见")
        assertEquals(GenState.Error("这次没生成出来，再试一次通常就好。"), m.genState)
    }

    /** Plays the system's TTS engine, once the app has made one: it starts, and a synthesis completes. */
    private fun engineRuns() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
        // Queues a successful file synthesis, then reports the engine as initialised. This is
        // repeated on every poll, and the ?.let skips it until the app has created an engine.
        shadowOf(it).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @Test fun nativeAudio_fallsBackToTheSystemVoice_elseFails() {
        // A 500 from /v1/tts forces the system voice. The long English ends in TtsState.System and
        // the short "Hi." ends in Failed.
        TestBackend.routes["/v1/tts"] = { MockResponse().setResponseCode(500) }
        val m = model()
        m.fetchNativeAudio(SentenceEntry(zh = "长", en = "This sentence is long enough for the system voice to write a real file. ".repeat(3), why = ""))
        until { engineRuns(); m.ttsState != TtsState.Loading }
        assertEquals(TtsState.System, m.ttsState)
        m.fetchNativeAudio(SentenceEntry(zh = "短", en = "Hi.", why = ""))
        until { engineRuns(); m.ttsState != TtsState.Loading }
        assertEquals(TtsState.Failed, m.ttsState)
    }
}
