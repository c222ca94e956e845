/*
 * Wraps one library row in a swipe-to-dismiss box whose only enabled swipe, right to left, deletes
 * the entry through the view model's undoable delete. The confirm callback always answers false,
 * so the box never stays dismissed, and selection mode turns the gestures off so a swipe can't
 * compete with picking rows.
 */
package com.brararia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brararia.app.AppViewModel
import com.brararia.app.Palette
import com.brararia.app.SentenceEntry

/** A library row: LibraryRowContent, which a swipe to the left deletes outside select mode. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SentenceItem(
    entry: SentenceEntry,
    vm: AppViewModel,
    palette: Palette,
    onOpen: (String) -> Unit,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<String>>,
) {
    // The swipe deletes the entry and the row stays settled, so one brought back by undo shows
    // whole again.
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) vm.deleteSentences(setOf(entry.id))
        false
    })
    // gesturesEnabled is tied to selection mode, so rows can't be swiped while picking.
    SwipeToDismissBox(
        swipe,
        backgroundContent = {
            Box(Modifier.fillMaxSize().background(palette.warnBorder).padding(horizontal = 22.dp), contentAlignment = Alignment.CenterEnd) {
                Text("删除", color = palette.onAccent, fontSize = 12.5.sp)
            }
        },
        enableDismissFromStartToEnd = false,
        gesturesEnabled = !selecting.value,
    ) {
        // The row's content gets the shared selection state and the view model, so tapping and
        // picking are handled inside it.
        LibraryRowContent(palette, entry, onOpen, selecting, picked, vm)
    }
}
