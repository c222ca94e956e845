package com.brararia.app

/**
 * Data class, so equality and hashing cover id, label and sample together.
 */
data class VoiceOption(val id: String, val label: String, val sample: String)
