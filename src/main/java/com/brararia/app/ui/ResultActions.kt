/*
 * Holds the small actions of the result screen. Tapped tokens are normalised, a sentence is copied
 * in its display form, and a shadowing take of the user's voice is recorded and then checked. A
 * good take increments the sentence's count, then the take plays and the native clip follows. The
 * callers' MutableState flags carry the permission, recording and copied state between taps.
 */
package com.brararia.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.brararia.app.AppViewModel
import com.brararia.app.Player
import com.brararia.app.SentenceEntry
import com.brararia.app.Tokenizer
import java.io.File

// The text cleaning helper and the click handlers
// for copying a sentence and for recording and playing back the user's voice.

// Strip common punctuation and lowercase a tapped token.
internal fun cleanToken(t: String) =
    t.trim().trim(',', '.', '!', '?', ';', ':', '—', '"', '\'').lowercase()

internal fun copySentence(clipboard: ClipboardManager, e: SentenceEntry, isYue: Boolean, haptic: HapticFeedback, copied: MutableState<Boolean>) {
    // Copies the display form for the current Yue setting, not the raw text.
    clipboard.setText(AnnotatedString(Tokenizer.display(e.en, isYue)))
    // Haptic feedback confirms the copy, and the caller's flag lets the screen show that it was
    // copied.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    copied.value = true
}

internal fun startOrRequestRecording(
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    vm: AppViewModel,
    ctx: Context,
    mineFile: File?,
    hasPermission: MutableState<Boolean>,
    recording: MutableState<Boolean>
) {
    // Without permission this tap only asks for it. The user must tap again to record.
    if (!hasPermission.value) {
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        // Playback is stopped before the recorder starts.
        Player.stop()
        // The recording flag is set only if start succeeds. mineFile must be non-null here.
        if (vm.recorder.start(ctx, mineFile!!)) {
            recording.value = true
        }
    }
}

internal fun stopRecording(
    vm: AppViewModel,
    mineFile: File?,
    recording: MutableState<Boolean>,
    nativeFile: File?,
    speed: Float
) {
    if (recording.value) {
        // Called only while the flag says a recording is running; otherwise the tap does nothing.
        val ok = vm.recorder.stop()
        // The flag is cleared even when stop fails, so the UI never stays stuck in recording.
        recording.value = false
        // A clip is only credited and played back when the recorder stopped cleanly, the file
        // exists and it is over 800 bytes. Anything shorter is dropped silently.
        if (ok && mineFile!!.exists() && mineFile.length() > 800) {
            vm.onShadowRecorded()
            // The user's take plays at normal speed, and the native clip at the chosen speed is
            // started from the lambda passed with it.
            Player.play(mineFile, 1f) {
                // nativeFile is unwrapped only when this callback runs, after the user's take
                // finishes playing.
                Player.play(nativeFile!!, speed)
            }
        }
    }
}
