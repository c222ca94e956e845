/*
 * Tests Session's access-token refresh and its refusals, plus Track's first-open event. refusal
 * calls validAccessToken and casts the thrown exception to YikoException, so a call that returns
 * normally fails the test at the cast.
 */
package com.brararia.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Session's tokens and Track's once-only first open. */
class SessionTest : AppTest() {
    private fun refusal() = runBlocking { runCatching { Session.validAccessToken() }.exceptionOrNull() as YikoException }

    @Test fun anExpiredTokenIsRefreshed_theFreshOneIsKept() = runBlocking {
        // With expiresIn 0, the token is stale as soon as it is stored, so the first
        // validAccessToken call must refresh it.
        TestBackend.routes["/v1/auth/verify"] = { TestBackend.tokens(expiresIn = 0) }
        signIn()
        val fresh = Session.validAccessToken()
        assertEquals("r", TestBackend.body(TestBackend.called("/v1/auth/refresh").single()).getString("refresh_token"))
        // The second call returns the refreshed token without another refresh.
        assertEquals(fresh, Session.validAccessToken())
        assertEquals(1, TestBackend.called("/v1/auth/refresh").size)
    }

    @Test fun noSessionOrARefusedRefreshIsNotRetryable() {
        // With no sign-in, the refusal is not retryable.
        Session.init(ctx)
        assertFalse(refusal().retryable)
        TestBackend.routes["/v1/auth/verify"] = { TestBackend.tokens(expiresIn = 0) }
        // A 401 on refresh carries the server's message and is not retryable.
        TestBackend.routes["/v1/auth/refresh"] = { TestBackend.error(401, "登录过期了，重新登录一下。") }
        signIn()
        with(refusal()) { assertEquals("登录过期了，重新登录一下。", message); assertFalse(retryable) }
    }

    @Test fun theFirstOpenIsSentOnce_evenAfterARestart() {
        // Two calls, on two separate Store objects, still produce one event. The 300 ms wait gives
        // a second request time to arrive before the count is checked.
        Track.firstOpenOnce(Store(ctx)); Track.firstOpenOnce(Store(ctx))
        val events = { TestBackend.called("/v1/events/anon").filter { it.getHeader("x-device") == Store(ctx).deviceId() } }
        until { events().isNotEmpty() }
        Thread.sleep(300)
        assertEquals(listOf("app_first_open"), events().map { TestBackend.body(it).getString("type") })
    }
}
