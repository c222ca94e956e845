/*
 * Runs one MockWebServer for the whole test process, started when the object is first used. Its
 * dispatcher records every request in calls and answers from routes when a test has set an answer
 * for that path, else from answer's defaults. reset runs before each AppTest and clears routes and
 * calls. The helpers build JSON, error and streamed bodies in the shapes the client parses.
 */
package com.brararia.app

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** The backend as the tests play it: MockWebServer answering ../shared/API.md's calls. */
object TestBackend {
    const val CODE = "123456"
    /**
     * Concurrent collections are used because the dispatcher adds to them on server threads while
     * the test thread reads them.
     */
    val calls = CopyOnWriteArrayList<RecordedRequest>()
    /** Per-test answers that replace the defaults below, by path. */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                calls += request
                // The path is matched exactly, query included.
                return (routes[request.path] ?: ::answer)(request)
            }
        }
        start()
    }

    /** Points the app at this backend (the start's setting) and forgets the last test's calls. */
    fun reset() {
        // The trailing slash is trimmed from the server URL, presumably so the app can append its
        // /v1 paths without doubling the slash.
        System.setProperty("yiko.backend", server.url("").toString().trimEnd('/'))
        routes.clear(); calls.clear()
    }

    fun json(o: Any, code: Int = 200) = MockResponse().setResponseCode(code).setBody(o.toString())
    /**
     * retryable is left out of the body when it is null, so the client's own default applies.
     */
    fun error(code: Int, msg: String, retryable: Boolean? = null) =
        json(JSONObject().put("error", msg).apply { if (retryable != null) put("retryable", retryable) }, code)
    /** A streamed translation in chunks of four characters, as /v1/generate answers. */
    fun stream(text: String) = MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
        text.chunked(4).joinToString("") { chunk(it) } + "data: [DONE]\n\n")
    fun chunk(s: String) = "data: " + JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", s)))) + "\n\n"
    /**
     * Cloning the buffer leaves the recorded body unread, so the same request can be read again.
     */
    fun body(r: RecordedRequest) = JSONObject(r.body.clone().readUtf8())
    fun called(path: String) = calls.filter { it.path == path }
    /**
     * nanoTime makes every access token different, so a refreshed token can be told apart from the
     * one it replaced.
     */
    fun tokens(expiresIn: Int = 3600) = json(JSONObject().put("access_token", "a" + System.nanoTime()).put("refresh_token", "r").put("expires_in", expiresIn))

    /**
     * These are the defaults for any path without an entry in routes.
     */
    private fun answer(r: RecordedRequest): MockResponse = when (r.path) {
        "/v1/auth/code", "/v1/events/anon" -> json("{}")
        "/v1/auth/verify" -> if (body(r).optString("code") == CODE) tokens() else error(400, "验证码不对，再看一眼邮件。", false)
        "/v1/auth/refresh" -> tokens()
        "/v1/generate" -> stream(if (body(r).optString("target") == "yue") "多謝晒\ndo1 ze6 saai3" else "See you next Wednesday.")
        "/v1/explain" -> json(JSONObject().put("why", "Say the day last.").put("trap", "Not “in Wednesday”."))
        "/v1/ipa" -> json(JSONObject().put("ipa", "/ˈwɛnzdeɪ/").put("gloss", "星期三"))
        "/v1/clone/script" -> json(JSONObject().put("text", "今天的新闻稿。"))
        "/v1/tts", "/v1/tts/mine" -> MockResponse().setBody(Buffer().write(ByteArray(1200) { it.toByte() }))
        "/v1/asr" -> json(JSONObject().put("text", "明天见"))
        "/v1/clone" -> json(JSONObject().put("voice_id", "mine-1"))
        else -> MockResponse().setResponseCode(404)
    }
}
