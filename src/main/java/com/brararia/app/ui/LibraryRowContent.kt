/*
 * Draws one row of the library list for a saved sentence entry and routes taps either to opening
 * it or to toggling it in a selection. The selecting flag and the picked id set are MutableState
 * passed in from the caller, so every row reads and writes the same shared selection. In selection
 * mode a circle marks whether this entry's id is picked. The two text lines are clipped to one
 * line each, and the play circle hands the whole entry to vm.play.
 */
package com.brararia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brararia.app.AppViewModel
import com.brararia.app.Palette
import com.brararia.app.SentenceEntry
import com.brararia.app.Tokenizer
import com.brararia.app.LabelSans
import com.brararia.app.SerifEn

@Composable
internal fun LibraryRowContent(
    palette: Palette,
    entry: SentenceEntry,
    onOpen: (String) -> Unit,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<String>>,
    vm: AppViewModel,
) {
    // clickable comes before padding in the chain, so the padded margin also responds to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.paper)
            .clickable {
                // In selection mode a tap toggles the entry, otherwise it opens it.
                if (selecting.value) {
                    // A new set is assigned instead of changing the old one, so the state sees a
                    // new value and recomposes readers. For example, with picked {a}, tapping
                    // entry b gives {a, b}, and tapping b again gives {a}.
                    picked.value =
                        if (entry.id in picked.value) {
                            picked.value - entry.id
                        } else {
                            picked.value + entry.id
                        }
                } else {
                    // Only the id reaches onOpen, and this path runs only when selecting is false.
                    onOpen(entry.id)
                }
            }.padding(horizontal = 22.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The middle column has weight 1f, so it takes the leftover width. The count and play
        // circle keep their size, and long text ends in an ellipsis.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = {
                if (selecting.value) {
                    // The circle fills with accent when this id is picked and with sunk otherwise.
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(if (entry.id in picked.value) palette.accent else palette.sunk),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (entry.id in picked.value) {
                            Text(
                                text = "✓",
                                color = palette.onAccent,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A null targetLang counts as "en", so the flag passed to Tokenizer.display is
                    // true only when targetLang is "yue".
                    Text(
                        text = Tokenizer.display(entry.en, (entry.targetLang ?: "en") == "yue"),
                        color = palette.ink,
                        fontSize = 14.5.sp,
                        fontFamily = SerifEn,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The second line shows zh in the fainter color without the en line's
                    // transform.
                    Text(
                        text = entry.zh,
                        color = palette.faint,
                        fontSize = 11.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Text(
                    text = "${entry.shadowCount}×",
                    color = palette.faint2,
                    fontSize = 10.5.sp,
                    fontFamily = LabelSans,
                )
                PlayCircle(
                    palette.sunk,
                    palette.ink2,
                    24.dp,
                    { vm.play(entry) },
                )
            },
        )
    }
}
