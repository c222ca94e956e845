/*
 * Walks each user job through the running app, acting only through visible text. Afterwards each
 * test checks what TestBackend recorded and what Store holds. convert is the shared path from the
 * capture screen to a result: it types a sentence, taps convert and waits for the native-audio
 * label. Most tests sign in and set up Store state before launch, so the activity opens on the
 * screen that state leads to.
 */
package com.brararia.app

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** One test per job of ../shared/JOBS.md, run as its user runs the app. */
class JobsTest : AppTest() {
    private fun convert(zh: String = "下周三见") {
        until("今天有哪句话"); type(zh); tap("换成英文"); until("母语者发音")
    }

    @Test fun job1_launchOpensOnSignInOrSetupOrCapture_inTheSystemsPalette() {
        // With no session, launch opens sign-in; once signed in but not set up, it opens setup;
        // once setup is done, it opens capture.
        launch(); until("Let's get you")
        signIn(setupDone = false); launch(); until("选个声音")
        Store(ctx).setDidSetup(); launch(); until("今天有哪句话")
        // The night qualifier turns on dark mode. setContent then replaces the app's screen with a
        // probe that reads LocalPalette inside YikoTheme, so the check is on the palette the theme
        // picks.
        RuntimeEnvironment.setQualifiers("+night")
        var seen: Palette? = null
        launch().onActivity { it.setContent { YikoTheme { seen = LocalPalette.current } } }
        ui.waitForIdle()
        assertEquals(DarkPalette, seen)
    }

    @Test fun job2_signInWithAnEmailCode() {
        launch(); type("  Me@Example.COM "); tap("发送验证码"); until("查收邮件")
        // The address was typed with spaces and mixed case, and is sent trimmed and lowercased.
        assertEquals("me@example.com", TestBackend.body(TestBackend.called("/v1/auth/code").single()).getString("email"))
        assertTrue(shown("60 秒后可重发"))
        // A wrong code shows the default route's 400 message and clears the code field.
        type("000000"); until("验证码不对，再看一眼邮件。")
        assertEquals("", field())
        type(TestBackend.CODE); until("选个声音")
        // Events are filtered by this install's x-device value. The test waits for four and then
        // compares them as a set, because their order is not fixed.
        val events = { TestBackend.called("/v1/events/anon").filter { it.getHeader("x-device") == Store(ctx).deviceId() }.map { TestBackend.body(it).getString("type") } }
        until { events().size == 4 }
        assertEquals(setOf("app_first_open", "auth_screen_view", "auth_code_sent", "auth_done"), events().toSet())
        // A relaunch after sign-in still opens setup, since setup is not yet done.
        launch(); until("选个声音")
    }

    @Test fun job3_setupPicksVoices_settingsSignsOut() {
        signIn(setupDone = false); launch(); until("选个声音")
        tap("Ryan · 英式"); tap("雲龍 · 男声")
        // Each voice tap requests one preview from /v1/tts, and the choice is stored under its
        // language.
        until { TestBackend.called("/v1/tts").size == 2 }
        assertEquals(listOf("en-GB-RyanNeural", "zh-HK-WanLungNeural"), TestBackend.called("/v1/tts").map { TestBackend.body(it).getString("voice") })
        assertEquals("en-GB-RyanNeural", Store(ctx).voice("en"))
        assertEquals("zh-HK-WanLungNeural", Store(ctx).voice("yue"))
        tap("开始第一句"); until("今天有哪句话")
        tap("⋯"); until("设置")
        assertTrue(shown("完成"))
        // Sign-out sits below the fold, so the tap scrolls to it first.
        tap("退出登录", scroll = true); until("Let's get you")
    }

    @Test fun job4_cloneMyVoice_andHearSentencesInIt() {
        signIn(setupDone = false); grantMic(); launch(); until("今天的新闻稿。")
        // During the hold, the test writes the sample file the recorder would leave. The 1000-byte
        // file ends in the failure note; the 50 000-byte one reaches /v1/clone and is accepted.
        hold("按住录我的声音", 100) { File(ctx.cacheDir, "my-voice.m4a").writeBytes(ByteArray(1000)) }
        until("这次没做成，不是你的问题。")
        hold("按住录我的声音", 100) { File(ctx.cacheDir, "my-voice.m4a").writeBytes(ByteArray(50_000)) }
        until("已经有你的声音了")
        assertEquals(Store(ctx).deviceId(), TestBackend.called("/v1/clone").single().getHeader("x-device"))
        tap("用我的声音"); until("✓ 正在用我的声音")
        tap("开始第一句"); convert()
        // With my voice on, the result's audio comes from /v1/tts/mine, carrying the cloned voice
        // id and the English sentence.
        val mine = TestBackend.body(TestBackend.called("/v1/tts/mine").last())
        assertEquals("mine-1", mine.getString("voice_id"))
        assertEquals("See you next Wednesday.", mine.getString("text"))
    }

    @Test fun job5_typeAndConvert_afterAPrewarm() {
        signIn(); launch(); until("今天有哪句话")
        type("下周三见")
        // Moving the compose clock 600 ms forward after typing lets the prewarm start. The convert
        // tap then reuses that request, so exactly one generate request is recorded.
        ui.mainClock.advanceTimeBy(600)
        until { TestBackend.called("/v1/generate").size == 1 }
        tap("换成英文"); until("Say the day last.")
        assertEquals(1, TestBackend.called("/v1/generate").size)
        assertTrue(shown("Wednesday."))
        // The result is stored exactly once in Store.
        assertEquals("See you next Wednesday.", Store(ctx).sentences.value.single().en)
    }

    @Test fun job6_holdTheMicToSayASentence() {
        signIn(); grantMic(); launch(); until("按住说中文")
        mic(loud = true)
        hold("按住说中文", 900)
        until("明天见")
        assertEquals("明天见", field())
    }

    @Test fun job7_resultShowsWordsNotesAudio_speedCopyAndNext() {
        signIn(); launch(); convert(); until("Not “in Wednesday”.")
        val e = Store(ctx).sentences.value.single()
        // The native audio is saved to the file Store names for this sentence id.
        assertTrue(Store(ctx).nativeAudio(e.id).exists())
        fun bounds(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        // The speed control is laid out below the native-audio label.
        assertTrue(bounds("语速").top >= bounds("母语者发音").bottom)
        // Setting the slider's progress to 1.3 is stored as the playback rate.
        ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.3f) }
        ui.waitForIdle()
        assertEquals(1.3f, Store(ctx).rate(), 0.001f)
        tap("复制整句")
        assertEquals("See you next Wednesday.", (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // The next-sentence action returns to capture with an empty input.
        tap("再来一句"); until("今天有哪句话")
        assertEquals("", field())
    }

    @Test fun job8_shadowing_countsAndCompares() {
        signIn(); grantMic(); launch(); convert()
        val id = Store(ctx).sentences.value.single().id
        // The hold writes the file the recorder would write for this sentence. One take raises
        // shadowCount to 1, marks hasMineAudio and shows the comparison playback.
        hold("按住跟读", 100) { Store(ctx).mineAudio(id).writeBytes(ByteArray(2000)) }
        until("已跟读 1 次"); until("对比回放")
        with(Store(ctx).sentences.value.single()) { assertEquals(1, shadowCount); assertTrue(hasMineAudio) }
    }

    @Test fun job9_tapWordsIntoTheWordbook() {
        signIn(); launch(); convert()
        // A tap adds the word in lowercase. The gloss arrives later from /v1/ipa, whose request
        // carries the whole sentence.
        tap("Wednesday."); until("已收进生词本 · wednesday")
        until { Store(ctx).words.value.single().gloss == "星期三" }
        assertEquals("See you next Wednesday.", TestBackend.body(TestBackend.called("/v1/ipa").single()).getString("sentence"))
        // A second tap on the same word removes it; a third adds it again, and its snackbar action
        // opens the wordbook.
        tap("Wednesday."); until("已移出生词本 · wednesday")
        assertTrue(Store(ctx).words.value.isEmpty())
        tap("Wednesday."); tap("去看看 ›"); until("Words")
        tap("wednesday"); until("来自这句")
        assertTrue(shown("/ˈwɛnzdeɪ/") && shown("星期三"))
    }

    @Test fun job10_library_openSelectSwipeDeleteAndUndo() {
        signIn()
        Store(ctx).run {
            // createdAt sets the order: the newer sentence is listed above the older one.
            upsertSentence(SentenceEntry(zh = "旧的", en = "Old one.", why = "", createdAt = 1))
            upsertSentence(SentenceEntry(zh = "新的", en = "New one.", why = "", createdAt = 2))
        }
        launch(); tap("记录 2"); until("Records")
        assertTrue(top("New one.") < top("Old one."))
        // A left swipe deletes one entry and undo restores it; select mode deletes both and undo
        // restores them. A row tap then opens that sentence's result.
        ui.onNodeWithText("Old one.").performTouchInput { swipeLeft() }
        until("已删除 1 条"); assertFalse(shown("Old one."))
        tap("撤销"); until("Old one.")
        tap("选择"); tap("New one."); tap("Old one."); tap("删掉 2 条"); until("这里还是空的")
        tap("撤销"); until("New one.")
        tap("New one."); until("母语者发音")
    }

    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
}
