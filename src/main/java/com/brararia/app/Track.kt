/*
 * Posts anonymous analytics events on a new thread per event so callers do not block. The base URL
 * comes from the yiko.backend system property or a default, the device id goes in a header, and
 * errors are swallowed.
 */
package com.brararia.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Anonymous analytics ping — fire-and-forget on a background thread. */
object Track {
    private val JSON = "application/json".toMediaType()
    private val http = OkHttpClient()

    fun anon(store: Store, type: String) {
        Thread {
            try {
                val req = Request.Builder()
                    .url((System.getProperty("yiko.backend") ?: "https://api.backend.example") + "/v1/events/anon")
                    .addHeader("x-device", store.deviceId())
                    .post(JSONObject().put("type", type).toString().toRequestBody(JSON))
                    .build()
                http.newCall(req).execute().close()
            } catch (_: Exception) { /* best-effort */ }
        }.start()
    }

    /**
     * Sets the flag before sending, so a failed request is never retried.
     */
    fun firstOpenOnce(store: Store) {
        if (store.didFirstOpen()) return
        store.setDidFirstOpen()
        anon(store, "app_first_open")
    }
}
