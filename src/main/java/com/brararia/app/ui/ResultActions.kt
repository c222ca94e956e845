package com.brararia.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.brararia.app.AppViewModel
import com.brararia.app.Player
import com.brararia.app.SentenceEntry
import com.brararia.app.Tokenizer
import com.brararia.app.WordEntry
import java.io.File

// Small state accessors, the text cleaning helper and the click handlers
// for copying a sentence and for recording and playing back the user's voice.

private fun wordsOf(words: State<List<WordEntry>>) = words.value

// Strip common punctuation and lowercase a tapped token.
internal fun cleanToken(t: String) =
    t.trim().trim(',', '.', '!', '?', ';', ':', '—', '"', '\'').lowercase()

private fun wordFlashOf(wordFlash: State<Triple<String, Boolean, Long>>) = wordFlash.value

private fun setWordFlash(wordFlash: MutableState<Triple<String, Boolean, Long>>, v: Triple<String, Boolean, Long>) { wordFlash.value = v }

private fun isRecording(recording: State<Boolean>) = recording.value

private fun setRecording(recording: MutableState<Boolean>, v: Boolean) { recording.value = v }

private fun isPermissionGranted(hasPermission: State<Boolean>) = hasPermission.value

private fun setPermissionGranted(hasPermission: MutableState<Boolean>, v: Boolean) { hasPermission.value = v }

private fun isCopied(copied: State<Boolean>) = copied.value

private fun setCopied(copied: MutableState<Boolean>, v: Boolean) { copied.value = v }
internal fun copySentence(clipboard: ClipboardManager, e: SentenceEntry, isYue: Boolean, haptic: HapticFeedback, copied: MutableState<Boolean>) {
    // Copies the display form for the current Yue setting, not the raw text.
    clipboard.setText(AnnotatedString(Tokenizer.display(e.en, isYue)))
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    setCopied(copied, true)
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
    if (!isPermissionGranted(hasPermission)) {
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        Player.stop()
        // The recording flag is set only if start succeeds. mineFile must be non-null here.
        if (vm.recorder.start(ctx, mineFile!!)) {
            setRecording(recording, true)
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
    if (isRecording(recording)) {
        val ok = vm.recorder.stop()
        // The flag is cleared even when stop fails, so the UI never stays stuck in recording.
        setRecording(recording, false)
        // A clip is only credited and played back when the recorder stopped cleanly, the file
        // exists and it is over 800 bytes. Anything shorter is dropped silently.
        if (ok && mineFile!!.exists() && mineFile.length() > 800) {
            vm.onShadowRecorded()
            // The user's take plays at normal speed, and the native clip at the chosen speed is
            // started from the lambda passed with it.
            Player.play(mineFile, 1f) {
                Player.play(nativeFile!!, speed)
            }
        }
    }
}
