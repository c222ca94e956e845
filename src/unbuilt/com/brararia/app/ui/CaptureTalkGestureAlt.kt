/*
 * Runs one press-and-hold talk cycle: startTalk on the first touch, then stopTalk once every
 * pointer has lifted.
 */
package com.brararia.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import com.brararia.app.AppViewModel
import java.io.File

suspend fun AwaitPointerEventScope.captureTalkGestureAlt(
    vm: AppViewModel,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasPermission: MutableState<Boolean>,
    recording: MutableState<Boolean>,
    asrFile: File,
) {
    // requireUnconsumed = false lets the hold start even if a child already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    startTalk(vm, permLauncher, hasPermission, recording)
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // The Initial pass sees changes before children do, so their consumption cannot hide the
        // release.
        if (ev.changes.none { it.pressed }) break
    }
    stopTalk(vm, asrFile, recording)
}
