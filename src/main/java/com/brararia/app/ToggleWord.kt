package com.brararia.app

internal suspend fun AppViewModel.toggleWord(clean: String, e: SentenceEntry, w: WordEntry) {
    // Look up IPA and gloss for this word in the context of its sentence.
    val (ipa, gloss) = ApiClient.gloss(clean, Tokenizer.display(e.en, (e.targetLang ?: "en") == "yue"), e.targetLang ?: "en")
    // Skipped when both are blank, so existing stored metadata is not overwritten.
    if (ipa.isNotBlank() || gloss.isNotBlank()) store.updateWordMeta(w.id, ipa, gloss)
}
