/*
 * Persists the library of sentences, the wordbook and the settings in one preferences file, plus a
 * directory with each sentence's audio files. Sentences and words are loaded once when the store
 * is built and exposed as StateFlows. Every change goes through saveSentences or saveWords, which
 * publish the new list first and then write it back as JSON. The files are keyed by sentence id,
 * so the lists and the files are linked only by that id.
 */
package com.brararia.app

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** 设备上的存储：句子、生词本与设置（SharedPreferences + JSON），以及每句的录音和发音文件。 */
class Store(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("yiko", Context.MODE_PRIVATE)
    /**
     * Created when the store is built, so the audio file paths below can be written without
     * checking the directory.
     */
    private val audioDir = File(ctx.filesDir, "audio").apply { mkdirs() }

    /**
     * Parsed synchronously in the constructor; a stored entry missing a required key makes this
     * throw.
     */
    private val _sentences = MutableStateFlow(read("sentences", ::sentenceOf))
    val sentences: StateFlow<List<SentenceEntry>> = _sentences.asStateFlow()
    private val _words = MutableStateFlow(read("words", ::wordOf))
    val words: StateFlow<List<WordEntry>> = _words.asStateFlow()

    /** This install's id, made on first use (Track asks for it from several threads). */
    @Synchronized fun deviceId(): String = prefs.getString("deviceId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }

    fun didSetup() = prefs.getBoolean("didSetup", false)
    fun setDidSetup() = prefs.edit().putBoolean("didSetup", true).apply()
    fun didFirstOpen() = prefs.getBoolean("didFirstOpen", false)
    fun setDidFirstOpen() = prefs.edit().putBoolean("didFirstOpen", true).apply()

    /** The voice kept for [lang] ("en" or "yue"); "" when none is. */
    fun voice(lang: String): String = prefs.getString("voice_$lang", "") ?: ""
    fun setVoice(lang: String, id: String) = prefs.edit().putString("voice_$lang", id).apply()
    fun myVoiceId(): String = prefs.getString("myVoiceId", "") ?: ""
    fun setMyVoiceId(id: String) = prefs.edit().putString("myVoiceId", id).apply()
    fun useMyVoice() = prefs.getBoolean("useMyVoice", false)
    fun setUseMyVoice(on: Boolean) = prefs.edit().putBoolean("useMyVoice", on).apply()
    fun targetLang(): String = prefs.getString("targetLang", "en") ?: "en"
    fun setTargetLang(lang: String) = prefs.edit().putString("targetLang", lang).apply()
    fun rate() = prefs.getFloat("rate", 1f)
    fun setRate(v: Float) = prefs.edit().putFloat("rate", v).apply()

    /** Replaces the sentence with the same id, or adds it first. */
    fun upsertSentence(e: SentenceEntry) {
        val all = _sentences.value
        // An existing entry keeps its position; a new one goes first in the list.
        saveSentences(if (all.any { it.id == e.id }) all.map { if (it.id == e.id) e else it } else listOf(e) + all)
    }

    /** Removes these sentences; returns them, for restoreSentences. */
    fun removeSentences(ids: Set<String>): List<SentenceEntry> {
        // Ids that match nothing are ignored, and the returned list is then empty.
        val (gone, kept) = _sentences.value.partition { it.id in ids }
        saveSentences(kept)
        return gone
    }

    /**
     * Restored entries go to the end, after everything that remained.
     */
    fun restoreSentences(entries: List<SentenceEntry>) = saveSentences(_sentences.value + entries)

    /**
     * New words go first; duplicates are not checked here.
     */
    fun addWord(w: WordEntry) = saveWords(listOf(w) + _words.value)
    fun removeWord(id: String) = saveWords(_words.value.filter { it.id != id })
    fun updateWordMeta(id: String, ipa: String, gloss: String) =
        saveWords(_words.value.map { if (it.id == id) it.copy(ipa = ipa, gloss = gloss) else it })

    /** The user's shadowing take of a sentence. */
    fun mineAudio(id: String) = File(audioDir, "mine-$id.m4a")
    /** The native speaker's audio of a sentence. */
    fun nativeAudio(id: String) = File(audioDir, "native-$id.mp3")

    private fun saveSentences(list: List<SentenceEntry>) {
        _sentences.value = list
        // The flow is updated before the write, and apply writes asynchronously, so observers see
        // the change at once.
        prefs.edit().putString("sentences", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    private fun saveWords(list: List<WordEntry>) {
        _words.value = list
        prefs.edit().putString("words", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    private fun <T> read(key: String, of: (JSONObject) -> T): List<T> {
        // A missing key reads as an empty array, so a first launch starts with no entries.
        val a = JSONArray(prefs.getString(key, null) ?: "[]")
        return List(a.length()) { of(a.getJSONObject(it)) }
    }

    private fun SentenceEntry.toJson() = JSONObject().put("id", id).put("zh", zh).put("en", en).put("why", why)
        .put("trap", trap).put("createdAt", createdAt).put("shadowCount", shadowCount)
        .put("hasNativeAudio", hasNativeAudio).put("hasMineAudio", hasMineAudio)
        .put("targetLang", targetLang).put("jyutping", jyutping)

    /**
     * The optional fields go through text(), so a key left out when saving reads back as null
     * instead of throwing.
     */
    private fun sentenceOf(o: JSONObject) = SentenceEntry(
        o.getString("id"), o.getString("zh"), o.getString("en"), o.getString("why"), o.text("trap"),
        o.getLong("createdAt"), o.getInt("shadowCount"), o.getBoolean("hasNativeAudio"),
        o.getBoolean("hasMineAudio"), o.text("targetLang"), o.text("jyutping"),
    )

    private fun WordEntry.toJson() = JSONObject().put("id", id).put("word", word).put("ipa", ipa).put("gloss", gloss)
        .put("sentenceId", sentenceId).put("srcEn", srcEn).put("srcZh", srcZh).put("addedAt", addedAt)

    private fun wordOf(o: JSONObject) = WordEntry(
        o.getString("id"), o.getString("word"), o.getString("ipa"), o.getString("gloss"),
        o.getString("sentenceId"), o.getString("srcEn"), o.getString("srcZh"), o.getLong("addedAt"),
    )

    /** A nullable text: put(key, null) leaves the key out. */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)
}
