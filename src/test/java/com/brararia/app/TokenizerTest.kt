/*
 * Checks that Tokenizer.words splits English on runs of spaces, trimming the ends and keeping
 * punctuation attached. It keeps spaced Cantonese words whole and splits unspaced Cantonese per
 * character, punctuation included. Tokenizer.display drops the spaces only for Cantonese.
 */
package com.brararia.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** Tokenizer: the words a result shows, and the form it is shown and spoken in. */
class TokenizerTest {
    @Test fun englishSplitsOnSpaces_cantoneseKeepsItsWordsOrSplitsPerCharacter() {
        assertEquals(listOf("See", "you,", "Ann."), Tokenizer.words(" See  you, Ann. ", false))
        assertEquals(listOf("多謝", "晒"), Tokenizer.words("多謝 晒", true))
        assertEquals(listOf("多", "謝", "晒", "。"), Tokenizer.words("多謝晒。", true))
        assertEquals("多謝晒", Tokenizer.display("多謝 晒", true))
        assertEquals("See you", Tokenizer.display("See you", false))
    }
}
