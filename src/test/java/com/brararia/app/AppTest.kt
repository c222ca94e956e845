/*
 * Provides the base for the Robolectric tests that drive MainActivity as a user would. Before each
 * test it resets TestBackend and clears lifecycle's cached view-model factory. launch closes any
 * earlier scenario before starting a new one, and vm reads the view model from the running
 * activity, so launch must come first. until polls a condition while moving the main looper's
 * clock forward; tap, type, field and hold act on Compose semantics nodes found by text. mic
 * installs the shadow audio source that any recording reads from.
 */
package com.brararia.app

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The app as its users run it: MainActivity, launched by the test, against TestBackend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Compositions' coroutines resume on the main thread, as on a device (the default, unconfined,
    // resumes them on whichever thread a call returned on).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val ui = createEmptyComposeRule(Dispatchers.Main)
    val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * This runs before each test, and TestBackend.reset sets the backend system property, so the
     * app reads that property only after it is set.
     */
    @Before fun backend() {
        TestBackend.reset()
        // lifecycle keeps its first AndroidViewModelFactory, with that test's Application, in a
        // static for the process; each test here has an Application of its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
    /**
     * The null check covers tests that never launch the app.
     */
    @After fun close() { scenario?.close() }

    /** Starts the app, as after a restart when it ran before. */
    fun launch(): ActivityScenario<MainActivity> {
        // Closing first means a second launch in the same test replaces the activity instead of
        // leaving two running.
        close()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        this.scenario = scenario
        // Waiting for idle lets the first composition finish, so the text helpers see the first
        // screen.
        ui.waitForIdle()
        return scenario
    }

    /** Signs in through Session against the backend, as the sign-in screen does. */
    fun signIn(setupDone: Boolean = true) = runBlocking {
        // verify sends TestBackend.CODE, which the default verify route accepts, so the stored
        // session holds the tokens from tokens().
        Session.init(ctx)
        Session.verify("me@example.com", TestBackend.CODE)
        // With setupDone false the flag stays unset, and the next launch lands on the setup
        // screen.
        if (setupDone) Store(ctx).setDidSetup()
    }

    fun grantMic() = shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** The mic's input from now on: a steady tone when [loud], else silence. */
    fun mic(loud: Boolean) = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            /**
             * The 10 ms sleep paces reads like a live mic. A loud read writes 0x30 to every odd
             * byte, so each little-endian 16-bit sample is 0x3000 (12288); silence is all zeros.
             * Every read returns the full n, so the source never runs dry.
             */
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                for (i in off until off + n) b[i] = if (loud && i % 2 == 1) 0x30 else 0
                return n
            }
        }
    }

    val vm: AppViewModel get() {
        lateinit var v: AppViewModel
        // onActivity runs the block on the main thread before it returns, so v is set by the time
        // it is read; scenario!! throws if launch was never called.
        scenario!!.onActivity { v = ViewModelProvider(it)[AppViewModel::class.java] }
        return v
    }

    /** Waits for [text] to show, letting the main looper's clock run meanwhile. */
    fun until(text: String, ms: Long = 10_000) = until(ms) { shown(text) }

    fun until(ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            // When time runs out, the failure message lists every text on screen, to show where
            // the app stopped.
            check(System.currentTimeMillis() < end) { "timed out on a screen showing " + texts(ui.onRoot().fetchSemanticsNode()) }
            // Each round moves the looper's clock 50 ms so delayed posts run, then sleeps 20 ms of
            // real time so background threads and the mock server can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            ui.waitForIdle()
        }
    }

    /**
     * Collects the node's own Text values first, then its children's, depth first.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    /**
     * The match is a substring match, and any number of matching nodes counts as shown.
     */
    fun shown(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun tap(text: String, scroll: Boolean = false): SemanticsNodeInteraction =
        ui.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick().also { ui.waitForIdle() }
    /**
     * Expects exactly one node with a set-text action on screen; zero or several make onNode fail.
     */
    fun type(text: String) = ui.onNode(hasSetTextAction()).performTextInput(text)
    fun field() = ui.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** Holds the node with [text] for [ms], running [during] while it is held. */
    fun hold(text: String, ms: Long, during: () -> Unit = {}) {
        // The press starts at the node's centre, and during runs once the press has been seen,
        // before the hold time starts. The release is sent to the root, so it lands even if the
        // pressed node has changed by then.
        ui.onNodeWithText(text).performTouchInput { down(center) }
        ui.waitForIdle(); during(); Thread.sleep(ms)
        ui.onRoot().performTouchInput { up() }
        ui.waitForIdle()
    }
}
