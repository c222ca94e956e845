/*
 * Sends requests to the backend over one shared OkHttp client and turns the replies into app
 * values. generateFast streams a translation by reading the response body line by line and
 * emitting each content fragment it finds. explain and gloss send JSON through Session.authorized,
 * and cloneScript calls the shared client directly. Those three never throw: any failure becomes a
 * fallback value.
 */
package com.brararia.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 后端客户端（OkHttp + Coroutines）。AI 接口经 Session.authorized。 */
object ApiClient {
    // -Dyiko.backend=<url> points the app at another backend, such as the stand-in of stubs/.
    internal val BASE = System.getProperty("yiko.backend") ?: "https://api.service.example"
    private val JSON = "application/json".toMediaType()
    /**
     * The same client serves every call. Each read may wait up to 90 seconds, which leaves room
     * for slow streamed replies.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    /** 流式翻译。逐 token emit；结束流即结束。出错抛 YikoException（含可读 msg + retryable）。 */
    fun generateFast(zh: String, target: String): Flow<String> = flow {
        // The token is fetched inside the flow, so it is fetched again on each collection. flowOn
        // runs this on the IO dispatcher.
        val token = Session.validAccessToken()
        val req = Request.Builder().url("$BASE/v1/generate")
            .addHeader("Authorization", "Bearer $token")
            .post(JSONObject().put("zh", zh).put("target", target).toString().toRequestBody(JSON))
            .build()
        // execute blocks the thread. use closes the response when the stream ends, when it throws,
        // or when the collector cancels.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The whole error body is read. errorOf may supply the message, otherwise a
                // default is used, and retryableOf decides from the body and the HTTP code.
                val raw = resp.body?.string().orEmpty()
                throw YikoException(Session.errorOf(raw) ?: "这次没生成出来，再试一次通常就好。",
                    Session.retryableOf(raw, resp.code))
            }
            val src = resp.body?.source()
                ?: throw YikoException("这次没生成出来，再试一次通常就好。")
            while (!src.exhausted()) {
                val line = src.readUtf8Line() ?: break
                // Blank separators and any non-data lines are skipped.
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                // [DONE] ends the flow even if more bytes follow.
                if (data == "[DONE]") break
                // For example, data: {"choices":[{"delta":{"content":"Hi"}}]} emits "Hi".
                // Malformed JSON or a missing path becomes "" and is not emitted.
                val delta = (try {
                    JSONObject(data).optJSONArray("choices")?.optJSONObject(0)
                        ?.optJSONObject("delta")?.optString("content")
                } catch (e: Exception) { null }).orEmpty()
                if (delta.isNotEmpty()) emit(delta)
            }
        }
    }.flowOn(Dispatchers.IO)

    /** 对译文的解释（why/trap/jyutping）；失败时返回只含译文的结果。 */
    suspend fun explain(zh: String, translated: String, target: String): GenResult {
        // The fallback keeps the translation, with an empty why and null trap and jyutping.
        val fallback = GenResult(translated, "", null, null)
        // A thrown exception here, or any code other than 200, returns the fallback.
        val (code, body) = try {
            Session.authorized("/v1/explain",
                JSONObject().put("zh", zh).put("translated", translated).put("target", target))
        } catch (e: Exception) { return fallback }
        if (code != 200) return fallback
        return try {
            // optString returns a JSON null as the text "null", so trap and jyutping treat that text
            // like a blank.
            val o = JSONObject(body)
            GenResult(translated, o.optString("why"),
                o.optString("trap").ifBlank { null }?.let { if (it == "null") null else it },
                o.optString("jyutping").ifBlank { null }?.let { if (it == "null") null else it })
        } catch (e: Exception) { fallback }
    }

    /** 词在句中的音标与释义（分别截到 60 / 40 字）；失败返回空串对。 */
    suspend fun gloss(word: String, sentence: String, target: String): Pair<String, String> {
        val (code, body) = try {
            Session.authorized("/v1/ipa",
                JSONObject().put("word", word).put("sentence", sentence).put("target", target))
        } catch (e: Exception) { return Pair("", "") }
        if (code != 200) return Pair("", "")
        return try {
            val o = JSONObject(body)
            // For example, an IPA string of 75 characters keeps only its first 60.
            Pair(o.optString("ipa").take(60), o.optString("gloss").take(40))
        } catch (e: Exception) { Pair("", "") }
    }

    /** 取 /v1/clone/script 的 text；失败返回空串。 */
    suspend fun cloneScript(): String {
        val resp = try {
            // This request carries no Authorization header. A failed execute returns "".
            http.newCall(Request.Builder().url("$BASE/v1/clone/script").build()).execute()
        } catch (e: Exception) { return "" }
        return try {
            // A non-success code, bad JSON or a missing text key all give "".
            resp.use { if (it.isSuccessful) JSONObject(it.body?.string().orEmpty()).optString("text") else "" }
        } catch (e: Exception) { "" }
    }
}
