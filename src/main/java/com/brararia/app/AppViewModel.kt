/*
 * Holds the app's observable state and routes each user action to storage, the backend speech
 * calls and the helper functions that run in viewModelScope. A typed sentence can be prewarmed
 * while the user pauses, and generate then adopts that prewarm instead of fetching the same stream
 * again. A sentence's native audio comes from the first source that works: the cloned voice, the
 * prewarmed file, a backend voice, then the system TTS. The result is written to the entry's file
 * in Store, and the entry is flagged in both the store and current. Deleting sentences opens a
 * five-second undo window that a later delete replaces.
 */
package com.brararia.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brararia.app.ui.cleanToken
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Sentences just deleted, which the library's undo bar can bring back. */
class PendingDelete(val entries: List<SentenceEntry>, val label: String)

/**
 * The app's state, which the screens observe. Its pieces live beside it: Generate.kt, Prewarm.kt,
 * PrewarmAudio.kt, Transcribe.kt, ToggleWord.kt, CloneMyVoice.kt and PlayInMyVoice.kt.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val store = Store(app)
    val wavRecorder = WavRecorder()
    val recorder = Recorder()
    /**
     * Built only on first use, so the system TTS engine is set up only when makeNativeAudio falls
     * through to it.
     */
    private val systemTts by lazy { SystemTts(app) }
    private val cacheDir = app.cacheDir

    /**
     * Must run before signedIn below is initialized, because that initializer reads Session's
     * preferences. Initializers and init blocks run in the order they are declared.
     */
    init { Session.init(app) }

    var signedIn by mutableStateOf(Session.signedIn)
        private set

    // Capture. asrState: 0 idle, 1 recording, 2 transcribing, 3 failed, 5 no mic permission,
    // 6 mic busy, 7 too short, 8 nothing heard.
    var captureText by mutableStateOf("")
    var targetLang by mutableStateOf(store.targetLang())
        private set
    var asrState by mutableStateOf(0)
    /**
     * A plain field, not Compose state: the screens don't redraw on it, and freshCaptureIfConsumed
     * reads it.
     */
    var captureConsumed = false

    // The sentence being made or shown.
    var genState by mutableStateOf<GenState>(GenState.Idle)
    var genErrorRetryable by mutableStateOf(true)
        private set
    var current by mutableStateOf<SentenceEntry?>(null)
    /**
     * True when current already lives in the library, as openEntry sets it.
     */
    var currentSaved = false
    var detailLoading by mutableStateOf(false)
    var streamZh by mutableStateOf("")
        private set
    var streamEn by mutableStateOf("")

    // The prewarm: the translation, then its audio, fetched while the user pauses typing.
    var warmText = ""
    var warmBuffer = ""
    var warmDone = false
    /**
     * One fixed cache file shared by every prewarm; warmAudioFor names the text its audio was made
     * for, and makeNativeAudio compares the two before using it.
     */
    val warmAudioFile = File(cacheDir, "warm-native.mp3")
    var warmAudioFor = ""
    private var warmTarget = ""
    private var warmJob: Job? = null

    var ttsState by mutableStateOf<TtsState>(TtsState.None)
        private set
    var playbackRate by mutableStateOf(store.rate())
        private set

    // The cloned voice. cloneState: 2 cloning, 3 failed, 4 cloned.
    var cloneState by mutableStateOf(0)
    var cloneScript by mutableStateOf("")
        private set
    private var voiceId by mutableStateOf(store.myVoiceId())
    val myVoiceId: String get() = voiceId
    var useMyVoice by mutableStateOf(store.useMyVoice())
        private set

    /** The last word tapped on a result: the word, whether it was added, and when. */
    var lastWordAction by mutableStateOf<Triple<String, Boolean, Long>?>(null)
        private set
    var pendingDelete by mutableStateOf<PendingDelete?>(null)
        private set
    private var pendingTimer: Job? = null

    fun onSignedIn() { signedIn = true }

    fun signOut() {
        Session.signOut()
        signedIn = false
    }

    fun setTarget(lang: String) {
        targetLang = lang
        store.setTargetLang(lang)
    }

    /** Starts Prewarm.kt's prewarm for a text that isn't warm yet, dropping one for another text. */
    fun prewarm(text: String) {
        val target = targetLang
        // Typing "hi" twice with the same target starts nothing new; switching the target from
        // "en" to "yue" for "hi" restarts the prewarm.
        if (text == warmText && target == warmTarget) return
        dropPrewarm()
        warmText = text; warmTarget = target
        // Kept in warmJob, so dropPrewarm or a prewarm for another text can cancel it.
        warmJob = viewModelScope.launch { prewarm(text, target, this@AppViewModel) }
    }

    fun dropPrewarm() {
        warmJob?.cancel(); warmJob = null
        warmText = ""; warmBuffer = ""; warmDone = false; warmAudioFor = ""
    }

    /** Opens the result (onStarted) and streams the translation in; Generate.kt does the rest. */
    fun generate(text: String, onStarted: () -> Unit) {
        val clean = text.trim()
        val target = targetLang
        // A prewarm for this very text and target is adopted: its stream isn't fetched again.
        val warmHit = warmText == clean && warmTarget == target
        // Read before the new coroutine starts, so both the seeded text and the call agree on
        // whether the prewarm had finished.
        val adoptedDone = warmDone
        streamZh = clean
        // The buffered translation is shown at once only when the prewarm finished; otherwise the
        // stream starts empty.
        streamEn = if (warmHit && adoptedDone) warmBuffer else ""
        current = null; currentSaved = false; lastWordAction = null
        genState = GenState.Streaming
        onStarted()
        // The running prewarm job, if any, is handed over with the call; it is not cancelled here.
        val adopted = warmJob
        viewModelScope.launch { generate(warmHit, adoptedDone, adopted, this@AppViewModel, clean, target) }
    }

    /** The message shown for a failed generation; also whether a retry can help. */
    fun friendly(e: Exception): String {
        // Any exception that isn't a YikoException counts as retryable and gets the generic
        // message.
        genErrorRetryable = (e as? YikoException)?.retryable ?: true
        return (e as? YikoException)?.message ?: "这次没生成出来，再试一次通常就好。"
    }

    fun fetchNativeAudio(e: SentenceEntry) {
        ttsState = TtsState.Loading
        viewModelScope.launch { ttsState = makeNativeAudio(e) }
    }

    /**
     * Writes the entry's native audio to store.nativeAudio: in my voice when that is on; else the
     * prewarmed audio of this text, or the backend's voice; failing that, the system's TTS.
     */
    private suspend fun makeNativeAudio(e: SentenceEntry): TtsState {
        val lang = e.targetLang ?: "en"
        val out = store.nativeAudio(e.id)
        val text = Tokenizer.display(e.en, lang == "yue")
        val mine = useMyVoice && myVoiceId.isNotBlank()
        // The branches are tried in order and stop at the first that succeeds. With my voice on
        // and the cloned voice failing, the prewarm and backend-voice branches are skipped because
        // of !mine, and the system TTS is tried next.
        val state = when {
            mine && AzureSpeech.myVoiceTts(text, myVoiceId, out, lang) -> TtsState.Remote
            // The prewarmed text is trimmed before the comparison, so "hi " still matches an entry
            // whose en is "hi".
            !mine && warmAudioFor.trim() == e.en && warmAudioFile.exists() -> {
                warmAudioFile.copyTo(out, overwrite = true); TtsState.Remote
            }
            !mine && AzureSpeech.builtinTts(text, lang, out, store.voice(lang)) -> TtsState.Remote
            // Cantonese entries ask the system for yue-HK; every other language uses en-US.
            systemTts.synthToFile(text, out, Locale.forLanguageTag(if (lang == "yue") "yue-HK" else "en-US")) -> TtsState.System
            else -> TtsState.Failed
        }
        if (state != TtsState.Failed) {
            // The flag is set both on the stored entry, if it is still in the library, and on
            // current when it is the same sentence, so both views agree.
            store.sentences.value.find { it.id == e.id }?.let { store.upsertSentence(it.copy(hasNativeAudio = true)) }
            current?.let { if (it.id == e.id) current = it.copy(hasNativeAudio = true) }
        }
        return state
    }

    fun transcribe(file: File, onDone: (String?) -> Unit) {
        // 2 is transcribing; the helper called below sets the next state.
        asrState = 2
        viewModelScope.launch { transcribeFile(file, onDone) }
    }

    /** Coming back to capture after a result starts with an empty field. */
    fun freshCaptureIfConsumed() {
        if (captureConsumed) resetCapture()
    }

    fun resetCapture() {
        captureText = ""; captureConsumed = false
        genState = GenState.Idle; asrState = 0
    }

    /** Shows a library entry on the result screen, its audio kept or made now. */
    fun openEntry(id: String) {
        val e = store.sentences.value.find { it.id == id } ?: return
        current = e; currentSaved = true; lastWordAction = null
        genState = GenState.Ready; detailLoading = false
        // An existing file is reused as-is; otherwise it is made now, with ttsState showing
        // Loading until then.
        if (store.nativeAudio(id).exists()) ttsState = TtsState.Remote else fetchNativeAudio(e)
    }

    /** Plays an entry's native audio at the kept rate, making it first when it is missing. */
    fun play(e: SentenceEntry) {
        viewModelScope.launch {
            val f = store.nativeAudio(e.id)
            // The file is made only when it is missing, and playback is skipped when making it
            // failed.
            if (f.exists() || makeNativeAudio(e) != TtsState.Failed) Player.play(f, playbackRate)
        }
    }

    /**
     * Updates only the shown rate, for example while a slider moves; commitRate also persists it.
     */
    fun setRate(v: Float) { playbackRate = v }

    fun commitRate(v: Float) {
        playbackRate = v
        store.setRate(v)
    }

    /** Adds a tapped word of the current sentence to the wordbook, or takes it out again. */
    fun toggleWord(token: String) {
        val e = current ?: return
        val clean = cleanToken(token)
        // Words are matched per sentence, so the same word tapped in another sentence is a
        // separate entry.
        val had = store.words.value.find { it.sentenceId == e.id && it.word == clean }
        if (had != null) store.removeWord(had.id)
        else {
            val w = WordEntry(word = clean, sentenceId = e.id, srcEn = e.en, srcZh = e.zh)
            store.addWord(w)
            // The word is saved at once; the coroutine then continues work on that same entry w.
            viewModelScope.launch { toggleWord(clean, e, w) }
        }
        // The flag is true when the word was just added and false when it was removed; the
        // timestamp makes repeated taps on the same word distinct values.
        lastWordAction = Triple(clean, had == null, System.currentTimeMillis())
    }

    fun onShadowRecorded() {
        val e = current ?: return
        // Each successful take adds one to the count and is written through to the store.
        current = e.copy(shadowCount = e.shadowCount + 1, hasMineAudio = true).also { store.upsertSentence(it) }
    }

    fun deleteSentences(ids: Set<String>) {
        val gone = store.removeSentences(ids)
        // A second delete within five seconds replaces this value, so only the latest batch can
        // still be undone.
        pendingDelete = PendingDelete(gone, "已删除 ${gone.size} 条")
        pendingTimer?.cancel()
        // Clears the undo offer after 5000 ms; the previous timer is cancelled first so it can't
        // clear a newer offer early.
        pendingTimer = viewModelScope.launch { delay(5000); pendingDelete = null }
    }

    fun undoDelete() {
        // Restored entries are appended after the remaining ones rather than put back in their old
        // positions.
        pendingDelete?.let { store.restoreSentences(it.entries) }
        pendingDelete = null
        pendingTimer?.cancel()
    }

    fun cloneMyVoice(file: File, onDone: (Boolean) -> Unit) {
        cloneState = 2
        viewModelScope.launch { cloneMyVoice(file, this@AppViewModel, onDone) }
    }

    fun setMyVoiceId(id: String) { voiceId = id }

    fun toggleMyVoice(on: Boolean) {
        useMyVoice = on
        store.setUseMyVoice(on)
    }

    /** Speaks a sample sentence of the target language in the cloned voice. */
    fun previewMyVoice() {
        val lang = targetLang
        // Always the first sample of the language's voice list.
        val sample = (if (lang == "yue") VOICES_YUE else VOICES_EN).first().sample
        val f = File(cacheDir, "myvoice-preview.mp3")
        // Plays only when the cloned-voice synthesis wrote the file.
        viewModelScope.launch { if (AzureSpeech.myVoiceTts(sample, myVoiceId, f, lang)) Player.play(f, 1f) }
    }

    fun playInMyVoice() {
        val e = current ?: return
        viewModelScope.launch { playInMyVoice(e, this@AppViewModel) }
    }

    /** Keeps the voice for [lang] and speaks its sample with it. */
    fun previewVoice(lang: String, id: String, sample: String) {
        store.setVoice(lang, id)
        val f = File(cacheDir, "preview-$id.mp3")
        // Each voice gets its own preview file, so previews of different voices don't overwrite
        // each other.
        viewModelScope.launch { if (AzureSpeech.builtinTts(sample, lang, f, id)) Player.play(f, 1f) }
    }

    fun loadCloneScript() {
        viewModelScope.launch { cloneScript = ApiClient.cloneScript() }
    }
}
