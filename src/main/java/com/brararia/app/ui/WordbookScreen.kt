/*
 * Draws the wordbook list and the card for a single word. Both collect the store's words flow, so
 * adding, removing or updating a word redraws them. The list sorts its words newest first and
 * hands the tapped word's id to onWord. The card looks that id up again in the current list and
 * shows only its back row when the word is gone.
 */
package com.brararia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brararia.app.AppViewModel
import com.brararia.app.LabelSans
import com.brararia.app.LocalPalette
import com.brararia.app.SerifEn

// ── Wordbook: the words tapped on results, each with the sentence it came from ──────────────────
@Composable
fun WordbookScreen(vm: AppViewModel, onBack: () -> Unit, onWord: (String) -> Unit, onHome: () -> Unit) {
    val p = LocalPalette.current
    // Collected as Compose state, so the screen recomposes whenever the store saves a new word
    // list.
    val words by vm.store.words.collectAsState()
    Column(Modifier.fillMaxSize().background(p.paper).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Words", fontFamily = SerifEn, fontSize = 24.sp, color = p.ink)
                // The subtitle is a hint while the list is empty, otherwise the word count, for
                // example "3 个词".
                Text(if (words.isEmpty()) "点过的词都会留在这里" else "${words.size} 个词", fontSize = 12.sp, color = p.faint)
            }
            Text("‹", fontSize = 22.sp, color = p.faint, modifier = Modifier.clickable { onBack() })
        }
        // The empty state offers a button that leads home through onHome to make a first sentence.
        if (words.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(horizontal = 26.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("生词本还是空的", fontSize = 20.sp, color = p.ink)
                Spacer(Modifier.height(10.dp))
                Text("在结果页点任何一个词，它就连着那句话收进这里。", fontSize = 13.sp, lineHeight = 23.sp, color = p.ink3)
                Spacer(Modifier.height(22.dp))
                Box(Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(28.dp)).background(p.accent).clickable(onClick = onHome), contentAlignment = Alignment.Center) {
                    Text("去练一句", fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp, color = p.onAccent)
                }
            }
        } else {
            // Newest first.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 22.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Sorted again on each recomposition; keying rows by id keeps each row tied to its
                // word when the order changes.
                items(words.sortedByDescending { it.addedAt }, key = { it.id }) { w ->
                    KCard(Modifier.fillMaxWidth().clickable { onWord(w.id) }, pad = 14.dp) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(w.word, fontFamily = SerifEn, fontSize = 18.sp, color = p.ink)
                                // The phonetic text is shown even when blank; only the gloss below
                                // is hidden when empty.
                                Text(w.ipa, fontFamily = LabelSans, fontSize = 12.sp, color = p.faint)
                            }
                            if (w.gloss.isNotBlank()) Text(w.gloss, fontSize = 12.5.sp, color = p.ink2)
                            // The source sentence is cut to one line with an ellipsis.
                            Text(w.srcEn, fontSize = 11.5.sp, color = p.faint2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

// ── Word card: one word, its sound and meaning, and the sentence it came from ──────────────────
@Composable
fun WordCardScreen(vm: AppViewModel, id: String, onBack: () -> Unit) {
    val p = LocalPalette.current
    val words by vm.store.words.collectAsState()
    // Looked up on every change, so a word removed elsewhere makes w null.
    val w = words.find { it.id == id }
    Column(Modifier.fillMaxSize().background(p.paper).systemBarsPadding().padding(horizontal = 22.dp)) {
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = p.ink3, fontSize = 22.sp, modifier = Modifier.clickable { onBack() })
        }
        // With no such word, only the back row is drawn.
        if (w == null) return@Column
        Spacer(Modifier.height(16.dp))
        Text(w.word, fontFamily = SerifEn, fontSize = 34.sp, color = p.ink)
        Spacer(Modifier.height(6.dp))
        Text(w.ipa, fontFamily = LabelSans, fontSize = 14.sp, color = p.faint)
        Spacer(Modifier.height(12.dp))
        // Shown even when blank, unlike in the list.
        Text(w.gloss, fontSize = 15.sp, lineHeight = 24.sp, color = p.ink2)
        Spacer(Modifier.height(24.dp))
        KCard(Modifier.fillMaxWidth(), pad = 16.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("来自这句", fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = LabelSans, letterSpacing = 1.2.sp, color = p.faint2)
                // The source sentence and its Chinese come from the copies kept on the word
                // itself, not from the library, so they still show after that sentence is deleted.
                Text(w.srcEn, fontFamily = SerifEn, fontSize = 17.sp, lineHeight = 26.sp, color = p.ink)
                Text(w.srcZh, fontSize = 12.5.sp, lineHeight = 21.sp, color = p.faint)
            }
        }
    }
}
