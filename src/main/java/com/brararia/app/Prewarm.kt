package com.brararia.app

import kotlinx.coroutines.CancellationException

// Stream the translation into warmBuffer ahead of generate(), then prewarm its audio.
internal suspend fun prewarm(clean: String, target: String, model: AppViewModel) {
    try {
        ApiClient.generateFast(clean, target).collect { model.warmBuffer += it }
        // Set only after the whole stream has arrived, before the audio prewarm starts.
        model.warmDone = true
        model.prewarmAudio(model.warmBuffer, target)
    } catch (e: CancellationException) {
        throw e // dropped for another text, whose warm text stays
    } catch (e: Exception) { model.warmText = ""; model.warmBuffer = "" } // fail silently, forget the warm text
}
