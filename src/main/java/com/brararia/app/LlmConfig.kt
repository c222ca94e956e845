/*
 * Bundles the chat endpoint, key and model with optional speech settings, every field defaulted.
 */
package com.brararia.app

data class LlmConfig(
    val presetId: String = "grok",
    val baseUrl: String = "https://api.x.ai/v1",
    val apiKey: String = "",
    val model: String = "grok-4",
    // Optional text-to-speech endpoint settings.
    val ttsBaseUrl: String = "",
    val ttsApiKey: String = "",
    val ttsModel: String = "",
    val ttsVoice: String = "alloy",
    // Optional Azure Speech settings.
    val azureRegion: String = "",
    val azureKey: String = "",
) {
    /**
     * Only the three chat fields are checked, so blank speech settings still count as configured.
     */
    val configured: Boolean
        get() = apiKey.isNotBlank() && baseUrl.isNotBlank() && model.isNotBlank()
}
