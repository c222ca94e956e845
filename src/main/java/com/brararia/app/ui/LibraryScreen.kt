/*
 * Shows the saved sentences from vm.store.sentences as a searchable, newest-first list, with a
 * select mode for deleting several at once, an empty-state card when nothing is stored, and a
 * bottom undo bar. The search query, select mode and picked ids live in local Compose state. The
 * last two are passed to each SentenceItem as MutableState holders, so rows can read and change
 * them too. Deletes go to vm.deleteSentences; the undo bar appears while vm.pendingDelete is
 * non-null and calls vm.undoDelete.
 */
package com.brararia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brararia.app.AppViewModel
import com.brararia.app.LocalPalette
import com.brararia.app.SerifEn

// ── Library (Lifetime Archive) ────────────────────────────────────────────────
@Composable
fun LibraryScreen(vm: AppViewModel, onBack: () -> Unit, onOpen: (String) -> Unit, onCapture: () -> Unit) {
  val p = LocalPalette.current
  val sentences by vm.store.sentences.collectAsState()
  var query by remember { mutableStateOf("") }
  // Kept as a state holder rather than a delegate alone, so SentenceItem can receive and write the
  // same state that the delegated var below uses.
  val selectState = remember { mutableStateOf(false) }
  var selectMode by selectState
  val pickedState = remember { mutableStateOf(setOf<String>()) }
  var picked by pickedState

  // Both fields are reset together, so a later return to select mode starts with nothing picked.
  fun exitSelect() { selectMode = false; picked = emptySet() }

  // Enabled only in select mode, so the system back gesture leaves select mode first instead of
  // leaving the screen.
  BackHandler(enabled = selectMode) { exitSelect() }
  // A blank query keeps every sentence; otherwise a case-insensitive substring match on either zh
  // or en is enough. The list is recomputed on each recomposition.
  val shown = sentences.filter { query.isBlank() || it.zh.contains(query, ignoreCase = true) || it.en.contains(query, ignoreCase = true) }
    .sortedByDescending { it.createdAt }
  Box(Modifier.fillMaxSize().background(p.paper)) {
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
      Column(Modifier.padding(horizontal = 22.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.SpaceBetween) {
          Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Records", fontFamily = SerifEn, fontSize = 24.sp, color = p.ink)
            // The count covers all stored sentences, not the filtered ones; e.g. three sentences
            // with shadowCount 2, 0 and 5 give "3 句 · 跟读 7 次".
            Text(if (sentences.isEmpty()) "你说过的话都会留在这里" else "${sentences.size} 句 · 跟读 ${sentences.sumOf { it.shadowCount }} 次",
              fontSize = 12.sp, color = p.faint)
          }
          if (selectMode) {
            Text("取消", fontSize = 13.sp, color = p.faint, modifier = Modifier.clickable { exitSelect() })
          } else Row(verticalAlignment = Alignment.CenterVertically) {
            // Select mode is offered only when there are at least two sentences.
            if (sentences.size > 1) {
              Text("选择", fontSize = 13.sp, color = p.faint, modifier = Modifier.clickable { selectMode = true })
              Spacer(Modifier.width(14.dp))
            }
            Text("‹", fontSize = 22.sp, color = p.faint, modifier = Modifier.clickable { onBack() })
          }
        }
        if (selectMode) {
          Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
            // The toggle compares sizes only; e.g. with 4 shown and 4 picked a tap clears the set,
            // while with 2 picked it picks the ids of all shown rows.
            Text(if (picked.size == shown.size) "全不选" else "全选", fontSize = 13.sp, color = p.accent, modifier = Modifier.clickable { picked = if (picked.size == shown.size) emptySet() else shown.map { it.id }.toSet() })
            Spacer(Modifier.weight(1f))
            Text(if (picked.isEmpty()) "删掉" else "删掉 ${picked.size} 条", fontSize = 13.sp,
              color = if (picked.isEmpty()) p.faint2 else p.warnBorder, fontWeight = FontWeight.Medium,
              modifier = Modifier.clickable(enabled = picked.isNotEmpty()) {
                // The picked set is passed before exitSelect clears it; the clickable is disabled
                // while nothing is picked.
                vm.deleteSentences(picked)
                exitSelect()
              })
          }
        } else if (sentences.isNotEmpty()) {
          // The placeholder row and the text field share this Box; the field is declared later, so
          // it draws on top of the placeholder.
          Box(Modifier.fillMaxWidth().height(38.dp).clip(RoundedCornerShape(10.dp)).background(p.sunk).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
              // Alpha 0, so this circle only reserves 11dp.
              Box(Modifier.size(11.dp).clip(CircleShape).background(p.faint.copy(0f)))
              // Tested with isEmpty, so a query made only of spaces hides the placeholder even
              // though it still shows every sentence.
              if (query.isEmpty()) Text("搜中文或英文", fontSize = 13.sp, color = p.faint2)
            }
            BasicTextField(value = query, onValueChange = { query = it }, singleLine = true, textStyle = TextStyle(fontSize = 13.sp, color = p.ink), cursorBrush = SolidColor(p.accent), modifier = Modifier.fillMaxWidth())
          }
          // Appears only for a non-blank query and reports the filtered count.
          if (query.isNotBlank()) Text("${shown.size} 条包含「$query」", fontSize = 11.5.sp, color = p.faint)
        }
      }

      // Decided by the full list, so a search with no matches shows an empty list plus the hint
      // row, not this card.
      if (sentences.isEmpty()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 26.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
          KCard(pad = 16.dp, shadow = true) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
              Text("This one's not on me.", fontFamily = SerifEn, fontSize = 19.sp, color = p.faint2)
              Text("这个锅不该我背。", fontSize = 12.sp, color = p.faint2)
            }
          }
          Spacer(Modifier.height(22.dp))
          Text("这里还是空的", fontSize = 20.sp, color = p.ink)
          Spacer(Modifier.height(10.dp))
          Text("每练完一句，它就留在这里。以后开会前翻一遍，都是你自己说过的话。", fontSize = 13.sp, lineHeight = 23.sp, color = p.ink3, modifier = Modifier.width(250.dp))
          Spacer(Modifier.height(22.dp))
          Box(Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(28.dp)).background(p.accent).clickable(onClick = onCapture), contentAlignment = Alignment.Center) { Text("练第一句", fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp, color = p.onAccent) }
        }
      } else {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp)) {
          // Keying by id lets each row keep its own state when filtering or sorting moves it.
          items(shown.size, key = { shown[it].id }) { i -> SentenceItem(shown[i], vm, p, onOpen, selectState, pickedState) }
          item {
            // The trailing hint row follows the current mode.
            val hint = if (selectMode) "点圈选句删除" else "左滑删·轻点看详情"
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
              Text(hint, fontSize = 11.sp, color = p.faint2)
            }
          }
        }
      }
    }

    // 撤销 Snackbar:浮在底部
    val pend = vm.pendingDelete
    // Slides in and out by the bar's full height, so it enters from below the screen edge.
    AnimatedVisibility(
      visible = pend != null,
      modifier = Modifier.align(Alignment.BottomCenter),
      enter = fadeIn() + slideInVertically { it },
      exit = fadeOut() + slideOutVertically { it },
    ) {
      Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 22.dp, vertical = 14.dp)
        .clip(RoundedCornerShape(12.dp)).background(p.ink.copy(0.92f)).padding(horizontal = 16.dp).height(44.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // When pendingDelete turns null, the exit animation still draws this content, and the
        // label falls back to an empty string. The weight without fill lets long labels shrink and
        // end in an ellipsis.
        Text(pend?.label ?: "", color = p.onAccent, fontSize = 12.5.sp, maxLines = 1,
          overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        // Takes the remaining width, so the undo action stays at the right edge.
        Spacer(Modifier.weight(1f))
        Text("撤销", color = p.onAccent, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clickable { vm.undoDelete() })
      }
    }
  }
}
