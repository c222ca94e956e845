package com.brararia.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Consume what the prewarm already fetched (or stream it now), build the SentenceEntry,
// and flip to Ready. Extra grammar detail fills in in the background without blocking
// playability once the core result is in.
internal suspend fun CoroutineScope.generate(warmHit: Boolean, adoptedDone: Boolean, adopted: Job?, model: AppViewModel, cleanZh: String, target: String) {
    try {
        if (warmHit) {
            if (!adoptedDone) {
                // Wait for the still-running prewarm stream so warmBuffer holds the complete text
                // before it is copied into streamEn.
                adopted?.join()
                model.streamEn = model.warmBuffer
            }
            model.warmText = ""; model.warmBuffer = ""
        } else {
            model.dropPrewarm() // no usable prewarm — discard it and stream fresh
            ApiClient.generateFast(cleanZh, target).collect { model.streamEn += it }
        }

        val full = model.streamEn.trim()
        // A blank result counts as a failure and ends in the Error state below.
        if (full.isBlank()) throw RuntimeException("empty result")

        val lines = full.lines().map { it.trim() }.filter { it.isNotBlank() }
        // For example, "Hello\n\n nei5 hou2 " gives the lines ["Hello", "nei5 hou2"]. The first
        // line is the sentence.
        val sentence = lines.firstOrNull() ?: ""
        // For Cantonese, the second line is the romanization.
        val jyutping = if (target == "yue" && lines.size > 1) lines[1] else null
        val entry = SentenceEntry(zh = cleanZh, en = sentence, why = "", trap = null, targetLang = target, jyutping = jyutping)
        model.current = entry; model.genState = GenState.Ready; model.captureConsumed = true
        model.store.upsertSentence(entry); model.currentSaved = true
        model.fetchNativeAudio(entry) // start the native audio now, alongside the grammar call below

        // Grammar detail in the background. Failure here leaves the sentence playable —
        // it only loses the "why".
        model.detailLoading = true
        launch {
            try {
                val d = ApiClient.explain(cleanZh, sentence, target)
                // Only the entry this job was started for is patched. If current has moved on, the
                // result is dropped. Jyutping from the stream wins over explain's.
                model.current = model.current?.let {
                    if (it.id == entry.id) it.copy(why = d.why, trap = d.trap, jyutping = it.jyutping ?: d.jyutping) else it
                }
                if (model.currentSaved) model.current?.let { model.store.upsertSentence(it) }
            } catch (e: Exception) {
            } finally {
                // Runs on failure too, so the loading flag never sticks.
                model.detailLoading = false
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        model.genState = GenState.Error(model.friendly(e))
    }
}
