/*
 * Draws the result screen for one sentence, taking everything from AppViewModel. vm.genState picks
 * one of three bodies: an error note with a retry or go-back button, a streaming preview of the
 * first line, or the full sentence with its study tools. Wordbook entries come from the store's
 * words flow. The recording flag, permission flag and copy flag are remembered state holders,
 * handed to helper functions that flip them. Word-tap and copy notices clear themselves through
 * LaunchedEffect delays, and all playback goes through Player using the per-sentence files from
 * vm.store.
 */
package com.brararia.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brararia.app.AppViewModel
import com.brararia.app.GenState
import com.brararia.app.LocalPalette
import com.brararia.app.Player
import com.brararia.app.Tokenizer
import com.brararia.app.TtsState
import com.brararia.app.LabelSans
import com.brararia.app.SerifEn
import kotlinx.coroutines.delay

/**
 * 结果页：句子、讲解、母语者发音与跟读对比。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ResultScreen(vm: AppViewModel, onBack: () -> Unit, onNext: () -> Unit, onWordbook: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Read on every recomposition, so the header, source text and body switch as soon as
    // generation moves out of Streaming.
    val isStreaming = vm.genState is GenState.Streaming
    val e = vm.current
    // The screen is left during composition when there is no sentence, nothing streaming and no
    // error to show. Below this point e is non-null unless a stream or an error shows, and both
    // return before the later e!!.
    if (e == null && !isStreaming && vm.genState !is GenState.Error) { onBack(); return }
    // collectAsState recomposes the screen on each wordbook emission, so inBook and the count in
    // the word notice stay current.
    val wordbook by vm.store.words.collectAsState()
    val haptic = LocalHapticFeedback.current
    // 本句已收进生词本的词（小写）
    val inBook = e?.let { entry ->
        wordbook.filter { it.sentenceId == entry.id }.map { it.word.lowercase() }.toSet()
    } ?: emptySet()
    // 点词后的提示：second 为 true 表示收进，false 表示移出；2.2 秒后消失
    var wordFlash by remember { mutableStateOf<Triple<String, Boolean, Long>?>(null) }
    // The effect is keyed on this snapshot, so a new word action cancels the running delay and
    // starts again. The equality check after the delay clears the notice only if no other action
    // has replaced it meanwhile.
    val lastAction = vm.lastWordAction
    LaunchedEffect(lastAction) {
        vm.lastWordAction?.let {
            wordFlash = it
            delay(2200)
            if (wordFlash == it) wordFlash = null
        }
    }
    // Kept as a MutableState object rather than a delegate so the same holder can be passed to the
    // start and stop helpers, which set it; the line below only reads it.
    val recordingState = remember { mutableStateOf(false) }
    val recording by recordingState
    // Checked once, when first composed; after that only the launcher result below updates it.
    val permissionState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var hasPermission by permissionState
    // The callback gets the grant result, so the microphone hint below disappears once access is
    // allowed.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }
    // Both are null while no sentence exists. The click handlers below use them with !!, and those
    // handlers exist only in branches that have a sentence.
    val mineFile = e?.let { vm.store.mineAudio(it.id) }
    val nativeFile = e?.let { vm.store.nativeAudio(it.id) }
    // Read at composition, so each play lambda below uses the rate current at the last
    // recomposition.
    val speed = vm.playbackRate

    Column(Modifier.fillMaxSize().background(p.paper).systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Stops any playing clip before leaving, so audio does not carry over to the previous
            // screen.
            Text("‹", color = p.ink3, fontSize = 22.sp, modifier = Modifier.clickable { Player.stop(); onBack() })
            Text(
                when {
                    isStreaming -> "正在生成…"
                    recording -> "正在录音"
                    (e?.shadowCount ?: 0) > 0 -> "已跟读 ${e!!.shadowCount} 次"
                    else -> "第一次开口"
                },
                color = p.faint, fontSize = 12.sp,
            )
            Spacer(Modifier.width(22.dp))
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp)
        ) {
            Spacer(Modifier.height(8.dp))
            // While streaming, or after a failed one, the source text comes from streamZh.
            Text(if (isStreaming || e == null) vm.streamZh else e.zh, color = p.faint, fontSize = 13.sp, lineHeight = 21.sp)
            Spacer(Modifier.height(16.dp))

            // A failed generation takes over the body: the note, one action button, then
            // return@Column skips everything after it.
            val genErr = vm.genState as? GenState.Error
            if (genErr != null) {
                AmberNote(genErr.msg, null)
                Spacer(Modifier.height(18.dp))
                val retryable = vm.genErrorRetryable
                if (retryable) {
                    Box(
                        Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(25.dp))
                            .background(p.accent)
                            .clickable { vm.genState = GenState.Idle; vm.generate(vm.streamZh) {} },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("再试一次", color = p.onAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                } else {
                    // 不可重试：回上一屏改句子
                    Box(
                        Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(23.dp))
                            .background(p.sunk).clickable { Player.stop(); onBack() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("回去改改这句话", color = p.ink2, fontSize = 13.5.sp)
                    }
                }
                // Stops this column's content; the outer column and the top bar are still
                // composed.
                return@Column
            }

            if (isStreaming) {
                // 流式生成中：只显示首行和光标，点词/复制等成型后再给
                val partial = Tokenizer.display(vm.streamEn.lines().firstOrNull().orEmpty(), vm.targetLang=="yue")
                // An ellipsis stands in until text arrives; after that a block cursor follows the
                // partial text.
                Text(if (partial.isBlank()) "…" else "$partial ▌", color = p.ink, fontSize = 30.sp, lineHeight = 42.sp,
                    fontFamily = if (vm.targetLang=="yue") null else SerifEn)
                Spacer(Modifier.height(24.dp)); return@Column
            }
            // Not null here: the error and streaming branches have returned, and the screen left
            // earlier when there was no sentence.
            val sentence = e!!
            // A missing targetLang counts as "en", so only an explicit "yue" turns on the
            // Cantonese layout.
            val yue = (sentence.targetLang ?: "en") == "yue"

            // 词面：粤语无字距，每个词可单独点选收进生词本
            val tokens = remember(sentence.en) { Tokenizer.words(sentence.en, yue) }
            // Long sentences get a smaller font: a displayed length of 71 gives 26.sp, while 70
            // still gives 32.sp.
            val size = if (Tokenizer.display(sentence.en, yue).length > 70) 26.sp else 32.sp
            // Cantonese tokens sit flush with no gap, and other languages get a 2.dp gap between
            // words.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(if (yue) 0.dp else 2.dp)) {
                ResultTokens(tokens, inBook, yue, size, p, haptic, vm)
            }
            // Jyutping is shown only for Cantonese sentences that have a non-blank romanization.
            if (yue && !sentence.jyutping.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(sentence.jyutping, color = p.faint, fontSize = 13.sp, fontFamily = LabelSans, lineHeight = 20.sp)
            }
            Spacer(Modifier.height(8.dp))
            // 复制整句（收词另走点词）
            val copiedState = remember { mutableStateOf(false) }
            var copied by copiedState
            LaunchedEffect(copied) { if (copied) { delay(1800); copied = false } }
            val clip = LocalClipboardManager.current
            Box(
                Modifier.clip(RoundedCornerShape(20.dp)).background(if (copied) p.accentSoft else p.sunk)
                    .clickable { copySentence(clip, sentence, yue, haptic, copiedState) }
                    .padding(horizontal = 11.dp, vertical = 6.dp),
            ) {
                Text(
                    if (copied) "已复制" else "复制整句",
                    color = if (copied) p.accentDeep else p.ink3, fontSize = 11.5.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Copied into a local val so the null check allows smart-cast access to the Triple
            // below.
            val wf = wordFlash
            if (wf != null) {
                Row(
                    Modifier.clip(RoundedCornerShape(20.dp)).background(p.accentSoft)
                        .then(if (wf.second) Modifier.clickable(onClick = onWordbook) else Modifier)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        if (wf.second) "已收进生词本 · ${wf.first}（共 ${wordbook.count { it.sentenceId == e?.id }} 个）"
                        else "已移出生词本 · ${wf.first}",
                        color = p.accentDeep, fontSize = 11.5.sp,
                    )
                    if (wf.second) Text("去看看 ›", color = p.accentDeep, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
            } else {
                Text(
                    "点任何一个词，把它连着这句话收进生词本",
                    color = p.faint2, fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Placeholder while details load. It excludes the filled card below, since one needs a
            // blank why and the other a non-blank one.
            if (e?.why.isNullOrBlank() && vm.detailLoading) {
                KCard(vPad = 12.dp) {
                    Row(
                        Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("WHY", modifier = Modifier.padding(top = 3.dp), color = p.faint2, fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = LabelSans, letterSpacing = 1.2.sp)
                        Text("正在琢磨怎么讲…", color = p.faint2, fontSize = 12.5.sp, lineHeight = 21.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            if (!e?.why.isNullOrBlank()) {
                KCard(vPad = 12.dp) {
                    Row(
                        Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("WHY", modifier = Modifier.padding(top = 3.dp), color = p.accent, fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold, fontFamily = LabelSans, letterSpacing = 1.2.sp)
                        Text(e!!.why, color = p.ink2, fontSize = 12.5.sp, lineHeight = 21.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            if (!e?.trap.isNullOrBlank()) {
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.accentSoft).padding(14.dp)) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("留意", modifier = Modifier.padding(top = 3.dp), color = p.accentDeep, fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(e!!.trap.orEmpty(), color = p.ink2, fontSize = 12.5.sp, lineHeight = 21.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // 母语者发音：生成中→转圈；失败→提示；其余→播放 + 波形
            KCard(vPad = 14.dp) { Column {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Loading shows a spinner and Failed shows a note. Any other state assumes the
                    // native audio file exists and offers playback.
                    when (vm.ttsState) {
                        is TtsState.Loading -> {
                            CircularProgressIndicator(Modifier.size(20.dp), color = p.accent, strokeWidth = 2.dp)
                            Column(Modifier.weight(1f)) {
                                Text("正在生成发音…", color = p.ink3, fontSize = 11.sp)
                            }
                        }
                        is TtsState.Failed -> {
                            Column(Modifier.weight(1f)) { Text("发音这会儿生成不了，可以先看句子", color = p.ink3, fontSize = 11.sp) }
                        }
                        else -> {
                            // Plays the native clip at the slider rate.
                            PlayCircle(p.ink, p.paper, 38.dp) { Player.play(nativeFile!!, speed) }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text("母语者发音", color = p.ink3, fontSize = 11.sp)
                                WaveBars(seed = 7331, count = 30, maxHeight = 20.dp, color = p.ink, activeFrac = 0.28f)
                            }
                        }
                    }
                }
                // 播放速度滑杆：拖动即时生效，松手提交
                if (vm.ttsState !is TtsState.Loading && vm.ttsState !is TtsState.Failed) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(p.sunk))
                    Box(modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) { SpeedSlider(vm.playbackRate, onChange = { vm.setRate(it) }, onCommit = { vm.commitRate(it) }) }
                }
            } }

            // 有自己的录音时：对比回放
            if (sentence.hasMineAudio && mineFile != null && mineFile.exists() && !recording) {
                Spacer(Modifier.height(12.dp))
                // Shown only when the sentence is flagged as having a recording, the file is on
                // disk, and no recording is in progress. The card therefore disappears while the
                // user holds the button.
                KCard(vPad = 14.dp) {
                    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("对比回放", color = p.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            // Chains through Player's onDone: the user's clip plays at rate 1,
                            // then the native clip at the slider rate.
                            Text(
                                "交替听 ⇄", color = p.accent, fontSize = 11.sp,
                                modifier = Modifier.clickable {
                                    // 先放自己的，放完接母语者
                                    Player.play(mineFile!!, 1f, onDone = { Player.play(nativeFile!!, speed) })
                                },
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                            // The user's own recording always plays at rate 1, while the native
                            // clips follow the slider.
                            PlayCircle(p.accent, p.onAccent, 30.dp) { Player.play(mineFile!!, 1f) }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text("我的", color = p.ink3, fontSize = 10.5.sp)
                                WaveBars(seed = 1277, count = 28, maxHeight = 18.dp, color = p.accent, activeFrac = 0.75f)
                            }
                        }
                        // Offered only when a voice id has been set; the view model handles the
                        // playback.
                        if (vm.myVoiceId.isNotBlank()) {
                            Box(Modifier.fillMaxWidth().height(1.dp).background(p.sunk))
                            Text(
                                "用我的声音听一遍", color = p.accentDeep, fontSize = 12.sp,
                                modifier = Modifier.clickable { vm.playInMyVoice() }.padding(vertical = 4.dp),
                            )
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(p.sunk))
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                            // Plays the same native file as the main player card, at the same
                            // slider rate.
                            PlayCircle(p.ink, p.paper, 30.dp) { Player.play(nativeFile!!, speed) }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text("母语者", color = p.ink3, fontSize = 10.5.sp)
                                WaveBars(seed = 7331, count = 28, maxHeight = 18.dp, color = p.ink, activeFrac = 0.3f)
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // 按住跟读，松手对比
            val holdLabel = if (sentence.shadowCount > 0) "再跟读一次" else "按住跟读"
            val hintText = if (sentence.shadowCount > 0)
                "听完差别再来一遍，通常第三遍就顺了"
            else "松手即可听到自己和母语者的差别"
            // Pressing starts recording, or asks for permission first, via
            // startOrRequestRecording. Releasing calls stopRecording with the native file and
            // rate, so the comparison can follow. Both helpers share recordingState, which drives
            // the header text and the active look of the button.
            HoldButton(
                label = holdLabel, sublabel = hintText, active = recording,
                height = 100.dp,
                onPress = { startOrRequestRecording(permLauncher, vm, ctx, mineFile, permissionState, recordingState) },
                onRelease = { stopRecording(vm, mineFile, recordingState, nativeFile, speed) },
            )
            // Shown until microphone access is granted, through either the initial check or the
            // launcher result.
            if (!hasPermission) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "第一次按会请求麦克风权限 —— 跟读录音只留在这台手机上",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = p.faint, fontSize = 11.sp,
                )
            }

            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
            ) {
                // Stops playback and clears the capture state in the view model before moving to
                // the next sentence.
                Text("再来一句", color = p.faint, fontSize = 13.sp,
                    modifier = Modifier.clickable { Player.stop(); vm.resetCapture(); onNext() })
            }
            Spacer(Modifier.height(26.dp))
        }
    }
}
