/*
 * Launches MainActivity through an Android compose rule, waits for it to settle and prints the
 * activity title followed by every text on the first screen. It does not extend AppTest, so
 * TestBackend.reset never runs here and there is no sign-in or Store setup.
 */
package com.brararia.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app here: MainActivity under Robolectric, its host on this machine, and prints the
 * texts its first screen shows. The README's start command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        app.waitForIdle()
        println("== ${app.activity.title}: the first screen shows")
        // The unmerged tree is used so that texts which a merged node would combine are printed
        // one by one.
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
}
