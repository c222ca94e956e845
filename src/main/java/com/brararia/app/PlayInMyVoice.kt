package com.brararia.app

import android.app.Application
import java.io.File

// Speak the stored sentence in the user's cloned voice, caching the audio per entry.
internal suspend fun playInMyVoice(e: SentenceEntry, model: AppViewModel) {
    // Entries without a target language are voiced as English.
    val lang = e.targetLang ?: "en"
    val f = File(model.getApplication<Application>().cacheDir, "mine-${e.id}.mp3")
    // A cached file for this entry id is replayed without another TTS call.
    if (f.exists()) { Player.play(f, 1.0f); return }
    // The display form of the sentence is what the TTS reads.
    val text = Tokenizer.display(e.en, lang == "yue")
    if (AzureSpeech.myVoiceTts(text, model.myVoiceId, f, lang)) Player.play(f, 1.0f)
}
