package com.brararia.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.brararia.app.AppViewModel
import java.io.File

/** Press and hold to talk: start on first down, stop once every pointer is up.
 *  PointerEventPass.Initial = parent receives the event before child clickables. */
suspend fun AwaitPointerEventScope.captureTalkGesture(
    vm: AppViewModel,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasPermission: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    asrFile: File,
) {
    // requireUnconsumed = false starts talking even when a child already consumed the down.
    awaitFirstDown(requireUnconsumed = false); startTalk(vm, permLauncher, hasPermission, recording)
    // Initial pass sees events before children; recording continues until no pointer stays
    // pressed.
    while (true) { val ev = awaitPointerEvent(PointerEventPass.Initial); if (ev.changes.none { it.pressed }) break }
    stopTalk(vm, asrFile, recording)
}
