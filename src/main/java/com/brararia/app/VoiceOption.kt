/*
 * Voice choices, each with an id, a display label and a preview sentence, split into an English
 * list and a list of zh-HK voices.
 */
package com.brararia.app

data class VoiceOption(val id: String, val label: String, val sample: String)

/** The backend's voices: id, label, and a sample sentence that a tap previews. */
val VOICES_EN = listOf(
    VoiceOption("en-US-JennyNeural", "Jenny · 美式", "Let's push the deadline to next Wednesday."),
    VoiceOption("en-US-GuyNeural", "Guy · 美式", "Could you walk me through the numbers?"),
    VoiceOption("en-GB-SoniaNeural", "Sonia · 英式", "I'll get back to you by the end of the day."),
    VoiceOption("en-GB-RyanNeural", "Ryan · 英式", "That works for me, let's go with it."),
)

/**
 * Same shape as the English list, holding the two zh-HK voices with Cantonese sample sentences.
 */
val VOICES_YUE = listOf(
    VoiceOption("zh-HK-HiuMaanNeural", "曉曼 · 女声", "唔該幫我走冰。"),
    VoiceOption("zh-HK-WanLungNeural", "雲龍 · 男声", "我哋下個禮拜三再傾。"),
)
