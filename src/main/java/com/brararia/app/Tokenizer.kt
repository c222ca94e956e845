package com.brararia.app

object Tokenizer {
    /** Splits on spaces; for Cantonese with no spaces, splits per character. */
    fun words(sentence: String, isYue: Boolean): List<String> {
        val spaced = sentence.split(" ").filter { it.isNotBlank() }
        if (!isYue) return spaced
        // Already-spaced Cantonese keeps its word tokens; otherwise each non-whitespace character
        // is a token, e.g. "你好" → ["你","好"].
        if (spaced.size > 1) return spaced
        return sentence.filter { !it.isWhitespace() }.map { it.toString() }
    }

    /** Strip spaces between Cantonese words for clean display. */
    fun display(sentence: String, isYue: Boolean): String =
        if (isYue) sentence.replace(" ", "") else sentence
}
