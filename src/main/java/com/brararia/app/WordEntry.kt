/*
 * A saved word with optional ipa and gloss, tied through sentenceId to its source texts; id and
 * addedAt default to a random UUID and the current time.
 */
package com.brararia.app

import java.util.UUID

data class WordEntry(
    val id: String = UUID.randomUUID().toString(),
    val word: String,
    val ipa: String = "",
    val gloss: String = "",
    val sentenceId: String,
    val srcEn: String,
    val srcZh: String,
    val addedAt: Long = System.currentTimeMillis(),
)
