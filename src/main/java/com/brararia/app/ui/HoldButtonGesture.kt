package com.brararia.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Press-and-hold gesture: onPress on first down, onRelease once every pointer is up (Initial pass). */
suspend fun AwaitPointerEventScope.holdButtonGesture(onPress: () -> Unit, onRelease: () -> Unit) {
    awaitFirstDown(requireUnconsumed = false)
    onPress()
    // Initial pass reads events before children; the loop ends only when no pointer stays pressed.
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        if (ev.changes.none { it.pressed }) break
    }
    onRelease()
}
