/*
 * Transcribes a file, appends recognized text to captureText capped at its first 200 characters,
 * then calls onDone.
 */
package com.brararia.app

import java.io.File

internal suspend fun AppViewModel.transcribeFile(file: File, onDone: (String?) -> Unit) {
    val text = AzureSpeech.builtinAsr(file)
    // 0 = idle, 3 = transcription failed
    asrState = if (text != null) 0 else 3
    if (text != null) captureText = (captureText + text).take(200)
    onDone(text)
}
