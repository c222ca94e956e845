/*
 * Writes sentences, words and settings through one Store object, then reads them back through a
 * new one on the same context, which stands in for a restart.
 */
package com.brararia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Store: what the app keeps is there again after a restart. */
class StoreTest : AppTest() {
    @Test fun sentencesWordsAndSettingsSurviveARestart() {
        val e = SentenceEntry(zh = "你好", en = "Nei hou", why = "w", targetLang = "yue", jyutping = "nei5 hou2", shadowCount = 2, hasMineAudio = true)
        val other = SentenceEntry(zh = "再见", en = "Bye.", why = "", trap = "t", targetLang = null)
        val w = WordEntry(word = "nei", sentenceId = e.id, srcEn = e.en, srcZh = e.zh)
        val id = Store(ctx).run {
            // Upserting e again with a changed why replaces it, not adds it. The read-back order
            // puts other first and the updated e second.
            upsertSentence(e); upsertSentence(other); upsertSentence(e.copy(why = "w2"))
            addWord(w); updateWordMeta(w.id, "/nei/", "你")
            setVoice("en", "en-GB-RyanNeural"); setRate(1.3f); setMyVoiceId("mine-1"); setUseMyVoice(true)
            setTargetLang("yue"); setDidSetup(); setDidFirstOpen()
            deviceId()
        }
        with(Store(ctx)) {
            assertEquals(listOf(other, e.copy(why = "w2")), sentences.value)
            assertEquals(listOf(w.copy(ipa = "/nei/", gloss = "你")), words.value)
            // A language with no chosen voice reads as an empty string, and deviceId returns the
            // same id it gave before.
            assertEquals(listOf("en-GB-RyanNeural", "", "mine-1", "yue", id), listOf(voice("en"), voice("yue"), myVoiceId(), targetLang(), deviceId()))
            assertEquals(1.3f, rate())
            assertTrue(useMyVoice() && didSetup() && didFirstOpen())
        }
    }
}
