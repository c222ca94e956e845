/*
 * Keeps the email sign-in tokens in private preferences and hands out a valid access token,
 * refreshing it once the kept expiry has passed. init must run first, because every other member
 * reads prefs. call makes unauthorized POSTs for code, verify and refresh, and keep stores the
 * tokens from the answer. request and authorized build and send bearer-token POSTs for other
 * callers. errorOf and retryableOf turn a failed answer into a message and a retry hint.
 */
package com.brararia.app

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 邮箱验证码登录。令牌存在设备上，过期时自动刷新；AI 接口经 authorized 带上令牌。 */
object Session {
    private val JSON = "application/json".toMediaType()
    /**
     * Reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /** Opens the device's token store; AppViewModel calls it before anything else here. */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
    }

    /**
     * Being signed in means only that a refresh token is kept; the access token may have expired.
     */
    val signedIn: Boolean get() = prefs.getString("refresh", null) != null

    /** Asks the backend to mail a six-digit code to [email]. */
    suspend fun requestCode(email: String) {
        call("/v1/auth/code", JSONObject().put("email", email))
    }

    /** Signs in with the mailed code and keeps the tokens. */
    suspend fun verify(email: String, code: String) {
        keep(call("/v1/auth/verify", JSONObject().put("email", email).put("code", code)))
    }

    /**
     * Clears every key in this store, tokens and expiry alike.
     */
    fun signOut() = prefs.edit().clear().apply()

    /** The kept access token, refreshed first when it has expired. */
    suspend fun validAccessToken(): String {
        // Signed out: the error is marked non-retryable, since retrying can't help without signing
        // in.
        val refresh = prefs.getString("refresh", null) ?: throw YikoException("先登录一下再用。", false)
        val access = prefs.getString("access", null)
        // Reused only while the current time is before the kept expiry. An expiry that was never
        // kept reads as 0 and forces a refresh.
        if (access != null && System.currentTimeMillis() < prefs.getLong("expires", 0)) return access
        return keep(call("/v1/auth/refresh", JSONObject().put("refresh_token", refresh)))
    }

    /** POSTs [json] with the bearer token: the status code and the body's text. */
    suspend fun authorized(path: String, json: JSONObject): Pair<Int, String> {
        // The token is fetched, and refreshed if needed, before the request is built; the caller
        // reads the status itself, since non-2xx statuses don't throw here.
        val req = request(path, json.toString().toRequestBody(JSON), validAccessToken())
        return withContext(Dispatchers.IO) {
            ApiClient.http.newCall(req).execute().use { it.code to it.body?.string().orEmpty() }
        }
    }

    /** A POST to the backend, with the bearer [token] and the [device] header when given. */
    internal fun request(path: String, body: RequestBody, token: String? = null, device: String? = null): Request =
        Request.Builder().url(ApiClient.BASE + path).post(body).apply {
            // Both headers are optional, so call can use this same builder with no token.
            if (token != null) addHeader("Authorization", "Bearer $token")
            if (device != null) addHeader("x-device", device)
        }.build()

    /** The error's text in a backend answer, or null when it has none. */
    fun errorOf(raw: String): String? =
        try { JSONObject(raw).optString("error").ifBlank { null } } catch (e: Exception) { null }

    /** The answer's own retryable flag; without one, whether a retry can help for that status. */
    fun retryableOf(raw: String, code: Int): Boolean =
        (try { JSONObject(raw).run { if (has("retryable")) getBoolean("retryable") else null } } catch (e: Exception) { null })
            ?: (code == 408 || code == 429 || code >= 500)

    /**
     * An unauthorized POST: the answer's JSON, or a YikoException with the server's message. A
     * failure with no message of the server's has none, so the screen shows its own.
     */
    private suspend fun call(path: String, json: JSONObject): JSONObject {
        val (code, raw) = withContext(Dispatchers.IO) {
            try {
                ApiClient.http.newCall(request(path, json.toString().toRequestBody(JSON))).execute()
                    .use { it.code to it.body?.string().orEmpty() }
            } catch (e: IOException) { throw IOException(null, e) }
        }
        // A server error message becomes a YikoException with its retry hint; a failure without
        // one becomes a bare IOException.
        if (code !in 200..299) throw errorOf(raw)?.let { YikoException(it, retryableOf(raw, code)) } ?: IOException()
        return JSONObject(raw)
    }

    /** Keeps the tokens of a verify or refresh answer; returns the access token. */
    private fun keep(o: JSONObject): String {
        val access = o.getString("access_token")
        prefs.edit().putString("access", access).putString("refresh", o.getString("refresh_token"))
            .putLong("expires", System.currentTimeMillis() + o.optLong("expires_in") * 1000).apply()
        return access
    }
}
