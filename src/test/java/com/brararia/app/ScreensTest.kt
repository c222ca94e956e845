/*
 * Covers the failure branches and limits that the jobs rely on. Each test changes one TestBackend
 * route, the mic permission or the mic's input, then waits for the note the screen shows. grantMic
 * comes before launch, so the activity that is then started already has the permission.
 */
package com.brararia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The screens' branches and error paths that the jobs rest on. */
class ScreensTest : AppTest() {
    @Test fun aCodeThatWasNotSent_showsTheScreensOwnNote_andKeepsTheAddress() {
        TestBackend.routes["/v1/auth/code"] = { MockResponse().setResponseCode(500) }
        launch(); type("Me@Example.COM"); tap("发送验证码")
        // When the code request fails, the address stays exactly as typed, with no lowercasing.
        until("验证码没发出去，稍等一下再试。")
        assertEquals("Me@Example.COM", field())
    }

    @Test fun theMicsNotes_tooShortBeforeSilentBeforeFailed() {
        // Without the mic permission, a press only asks for it.
        signIn(); launch(); hold("按住说中文", 0); until("先给一下麦克风权限。")
        grantMic(); launch()
        // A 400 ms hold gives the too-short note, even on silence, so length is checked before
        // loudness.
        mic(loud = false); hold("按住说中文", 400); until("按得太短了。")
        assertFalse(shown("没听到声音。"))
        tap("知道了"); hold("按住说中文", 900); until("没听到声音。")
        TestBackend.routes["/v1/asr"] = { MockResponse().setResponseCode(500) }
        // A 500 from /v1/asr gives the not-heard note. The upload still began with a RIFF header,
        // so it was a WAV file.
        tap("知道了"); mic(loud = true); hold("按住说中文", 900); until("这次没听清。")
        assertTrue(TestBackend.called("/v1/asr").single().body.readByteArray().copyOfRange(0, 4).contentEquals("RIFF".toByteArray()))
    }

    @Test fun aFailedConversion_retriesWhenItCanHelp_elseGoesBackToTheSentence() {
        signIn(); launch(); until("今天有哪句话")
        // The input keeps only 200 of the 250 typed characters.
        type("字".repeat(250)); assertEquals(200, field().length)
        ui.onNode(hasSetTextAction()).performTextReplacement("下周三见")
        // A retryable 503 offers retry; once the route is removed, the default answer succeeds on
        // retry.
        TestBackend.routes["/v1/generate"] = { TestBackend.error(503, "服务器有点忙。") }
        tap("换成英文"); until("再试一次")
        TestBackend.routes.remove("/v1/generate")
        tap("再试一次"); until("Say the day last.")
        tap("再来一句"); until("今天有哪句话"); type("下周三见")
        // A non-retryable error offers going back instead, which shows the server's message and
        // keeps the typed sentence.
        TestBackend.routes["/v1/generate"] = { TestBackend.error(400, "这句话看不懂。", retryable = false) }
        tap("换成英文"); until("回去改改这句话")
        tap("回去改改这句话"); until("这句话看不懂。")
        assertEquals("下周三见", field())
    }

    @Test fun aShortOrRefusedCloneSample_showsTheFailureNote() {
        signIn(setupDone = false); grantMic(); launch(); until("按住录我的声音")
        // A 40 000-byte sample from a 50 ms hold fails before any /v1/clone request is made. A 50
        // 000-byte sample reaches the server, and its 500 answer gives the same note.
        hold("按住录我的声音", 50) { File(ctx.cacheDir, "my-voice.m4a").writeBytes(ByteArray(40_000)) }
        until("这次没做成，不是你的问题。")
        assertTrue(TestBackend.called("/v1/clone").isEmpty())
        TestBackend.routes["/v1/clone"] = { MockResponse().setResponseCode(500) }
        launch(); until("按住录我的声音")
        hold("按住录我的声音", 50) { File(ctx.cacheDir, "my-voice.m4a").writeBytes(ByteArray(50_000)) }
        until("这次没做成，不是你的问题。")
        assertEquals(1, TestBackend.called("/v1/clone").size)
    }

    @Test fun librarySearchesZhAndEn_selectAllTakesTheMatches_theUndoBarGoesAway() {
        signIn()
        Store(ctx).run {
            listOf("会议" to "Meeting moved.", "开会" to "Call the MEETING.", "吃饭" to "Lunch?")
                .forEachIndexed { i, (zh, en) -> upsertSentence(SentenceEntry(zh = zh, en = en, why = "", createdAt = i.toLong())) }
        }
        launch(); tap("记录 3"); until("Records")
        // Search covers both the Chinese and the English text, and the English match ignores case.
        type("吃"); until("1 条包含「吃」")
        ui.onNode(hasSetTextAction()).performTextReplacement("meeting"); until("2 条包含「meeting」")
        assertFalse(shown("Lunch?"))
        // Select all takes only the two matches, so only the unmatched entry remains in Store. The
        // undo bar then goes away by itself.
        tap("选择"); tap("全选"); tap("删掉 2 条"); until("已删除 2 条")
        assertEquals(listOf("Lunch?"), Store(ctx).sentences.value.map { it.en })
        until { !shown("撤销") }
    }

    @Test fun theEmptyWordbookAndLibrary_leadBackToCapture() {
        signIn(); launch(); until("今天有哪句话")
        // The empty wordbook and the empty library each lead back to the capture screen.
        tap("生词本 0"); until("生词本还是空的"); tap("去练一句"); until("今天有哪句话")
        tap("记录 0"); until("这里还是空的"); tap("练第一句"); until("今天有哪句话")
    }
}
