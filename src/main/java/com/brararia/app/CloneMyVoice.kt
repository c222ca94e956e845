package com.brararia.app

import android.app.Application
import java.io.File

// Clone the user's voice from a recorded sample, remember the resulting voice id,
// and play a short preview sentence in the target language with that voice.
internal suspend fun cloneMyVoice(audio: File, model: AppViewModel, onDone: (Boolean) -> Unit) {
    val vid =
        AzureSpeech.cloneVoice(audio, model.store.deviceId())
            ?: run {
                // A null voice id means cloning failed: state 3 is set and onDone(false) runs
                // before returning, so nothing is stored or previewed.
                model.cloneState = 3
                onDone(false); return
            }
    // Persist the voice id so the sample does not have to be recorded again.
    model.store.setMyVoiceId(vid)
    model.setMyVoiceId(vid)
    model.cloneState = 4
    // Preview: a sample sentence spoken in the cloned voice.
    val f = File(model.getApplication<Application>().cacheDir, "myvoice-preview.mp3")
    val sample = if (model.targetLang == "yue") "呢個係我把聲，我而家講緊粵語。" else "This is my own voice, speaking English."
    // The preview is best-effort. onDone(true) follows even if TTS fails, because the voice id is
    // already saved.
    if (AzureSpeech.myVoiceTts(sample, vid, f, model.targetLang)) Player.play(f, 1.0f)
    onDone(true)
}
