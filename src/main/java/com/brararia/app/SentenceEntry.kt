package com.brararia.app

import java.util.UUID

/**
 * A sentence with its translation, notes and shadowing state.
 */
data class SentenceEntry(
    val id: String = UUID.randomUUID().toString(),
    val zh: String,
    val en: String,
    val why: String,
    val trap: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val shadowCount: Int = 0,
    val hasNativeAudio: Boolean = false,
    val hasMineAudio: Boolean = false,
    val targetLang: String? = "en",
    val jyutping: String? = null,
)
