/*
 * Sends text to be spoken, audio to be transcribed and a voice sample to be cloned to the backend
 * as authorized POSTs. Every call goes through post, which attaches the session's access token,
 * and the device header where one is given. Any failure becomes null bytes. tts writes the
 * returned audio into a file, and field reads one string out of a JSON answer. The public methods
 * therefore report failure only as false or null and never throw.
 */
package com.brararia.app

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 语音：发音、识别与克隆，都经后端，带会话的令牌。失败一律返回 false 或 null。 */
object AzureSpeech {
    private val JSON = "application/json".toMediaType()

    /** Speaks [text] with one of the backend's voices into [out]. */
    suspend fun builtinTts(text: String, lang: String, out: File, voice: String): Boolean =
        tts("/v1/tts", JSONObject().put("text", text).put("lang", lang).put("voice", voice), out)

    /** Speaks [text] in the user's cloned voice into [out]. */
    suspend fun myVoiceTts(text: String, voiceId: String, out: File, lang: String): Boolean =
        tts("/v1/tts/mine", JSONObject().put("text", text).put("voice_id", voiceId).put("lang", lang), out)

    /** The Mandarin text heard in a 16 kHz mono WAV. */
    suspend fun builtinAsr(wav: File): String? =
        field(post("/v1/asr", wav.asRequestBody("audio/wav".toMediaType())), "text")

    /** Clones the voice of a recorded sample; the new voice's id. */
    suspend fun cloneVoice(audio: File, deviceId: String): String? =
        field(post("/v1/clone", audio.asRequestBody("audio/mp4".toMediaType()), deviceId), "voice_id")

    private suspend fun tts(path: String, json: JSONObject, out: File): Boolean {
        val audio = post(path, json.toString().toRequestBody(JSON))
        // An empty body counts as failure, so the output file is never written with nothing.
        if (audio == null || audio.isEmpty()) return false
        // The write runs on the IO dispatcher; a failed write returns false rather than throwing.
        return withContext(Dispatchers.IO) { runCatching { out.writeBytes(audio) }.isSuccess }
    }

    /**
     * Null when the answer is missing, isn't JSON or lacks the key.
     */
    private fun field(answer: ByteArray?, name: String): String? =
        answer?.let { runCatching { JSONObject(String(it)).getString(name) }.getOrNull() }

    /** An authorized POST: the answer's bytes, or null when anything fails. */
    private suspend fun post(path: String, body: RequestBody, device: String? = null): ByteArray? = try {
        // validAccessToken may refresh over the network or throw when signed out; the catch below
        // turns both failures into null.
        val req = Session.request(path, body, Session.validAccessToken(), device)
        withContext(Dispatchers.IO) {
            // Any non-2xx status yields null, and so does a missing body.
            ApiClient.http.newCall(req).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }
    } catch (e: Exception) { null }
}
