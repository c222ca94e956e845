/*
 * Tests ApiClient against TestBackend, with a sign-in before each test. The failure helper
 * installs one answer for the generate route, drains the stream and casts what was thrown to
 * YikoException. If the stream ends without throwing, that cast itself fails the test. The tests
 * then read the exception's message and retryable flag. They also check that explain and gloss
 * return fallback values when the server's answer is bad, instead of throwing.
 */
package com.brararia.app

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** ApiClient: the streamed translation, its errors, and the explain and gloss fallbacks. */
class ApiClientTest : AppTest() {
    @Before fun session() = signIn()

    /**
     * toList runs the flow to its end, and runCatching keeps the thrown exception so its fields
     * can be read.
     */
    private fun failure(answer: MockResponse) = runBlocking {
        TestBackend.routes["/v1/generate"] = { answer }
        runCatching { ApiClient.generateFast("你好", "en").toList() }.exceptionOrNull() as YikoException
    }

    @Test fun theStreamKeepsDataLines_dropsBadChunks_andEndsAtDone() = runBlocking {
        // The body mixes a comment line, an event line, a malformed data line, a delta with no
        // content, and a chunk after [DONE]; only the two content chunks before [DONE] should come
        // through.
        TestBackend.routes["/v1/generate"] = {
            MockResponse().setBody(": keep-alive\n\nevent: delta\n" + TestBackend.chunk("Hel") + "data: {not json\n\n" +
                "data: {\"choices\":[{\"delta\":{}}]}\n\n" + TestBackend.chunk("lo") + "data: [DONE]\n\n" + TestBackend.chunk("!"))
        }
        assertEquals(listOf("Hel", "lo"), ApiClient.generateFast("你好", "en").toList())
        // Only the scheme word is compared, because tokens() puts System.nanoTime into every
        // access token, so the token value differs on each sign-in.
        assertEquals("Bearer", TestBackend.called("/v1/generate").single().getHeader("Authorization")!!.substringBefore(" "))
    }

    @Test fun aFailedStreamCarriesTheServersMessage_andWhetherARetryHelps() {
        // A 503 whose JSON carries an error text gives that text and retryable true, with no
        // retryable field sent.
        with(failure(TestBackend.error(503, "服务器有点忙。"))) { assertEquals("服务器有点忙。", message); assertTrue(retryable) }
        // An HTML body on a 400 has no error text, so the client's own generic message is used and
        // retryable is false.
        with(failure(MockResponse().setResponseCode(400).setBody("<html>"))) {
            assertEquals("这次没生成出来，再试一次通常就好。", message); assertFalse(retryable)
        }
        // An explicit retryable false in the body wins over the 503 status.
        assertFalse(failure(TestBackend.error(503, "别再试了。", retryable = false)).retryable)
    }

    @Test fun explainAndGlossFallBackToWhatTheyHave() = runBlocking {
        TestBackend.routes["/v1/explain"] = { TestBackend.json("""{"why":"w","trap":null,"jyutping":""}""") }
        // An empty jyutping and a null trap both come back as null, and the English passed in is
        // kept as given.
        assertEquals(GenResult("Hi.", "w", null, null), ApiClient.explain("你好", "Hi.", "en"))
        TestBackend.routes["/v1/explain"] = { TestBackend.json("""{"why":"w","trap":"t","jyutping":null}""") }
        assertEquals(GenResult("Hi.", "w", "t", null), ApiClient.explain("你好", "Hi.", "en"))
        TestBackend.routes["/v1/explain"] = { MockResponse().setResponseCode(500) }
        // A 500 from explain still yields a result: the given English with an empty why.
        assertEquals(GenResult("Hi.", "", null, null), ApiClient.explain("你好", "Hi.", "en"))
        TestBackend.routes["/v1/ipa"] = { TestBackend.json(JSONObject().put("ipa", "i".repeat(80)).put("gloss", "g".repeat(50))) }
        // gloss cuts the ipa from 80 to 60 characters and the gloss from 50 to 40.
        assertEquals("i".repeat(60) to "g".repeat(40), ApiClient.gloss("hi", "Hi.", "en"))
        TestBackend.routes["/v1/ipa"] = { TestBackend.json("<html>") }
        // A body that is not JSON gives two empty strings rather than an exception.
        assertEquals("" to "", ApiClient.gloss("hi", "Hi.", "en"))
    }
}
