/*
 * Synthesizes speech into warmAudioFile, recording warmAudioFor only when synthesis succeeds.
 */
package com.brararia.app

internal suspend fun AppViewModel.prewarmAudio(speak: String, target: String) {
    val voice = store.voice(target)
    val ok = AzureSpeech.builtinTts(speak, target, warmAudioFile, voice)
    if (ok) warmAudioFor = speak
}
