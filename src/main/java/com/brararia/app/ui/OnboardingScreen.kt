/*
 * Builds the voice setup screen, used both at first run and as settings, where the user records a
 * sample to clone their own voice and picks English and Cantonese speaking voices. The clone
 * section is chosen on each composition from vm.myVoiceId and vm.cloneState: a recorder with a
 * script to read, a spinner, or a toggle and preview once a clone exists. A press and release of
 * the hold button flow through vm.recorder.start and stop into vm.cloneMyVoice, and the local
 * cloneRecording flag pairs each release with a press that really started recording. Voice picks
 * live in local state seeded from vm.store and are passed to vm.previewVoice on tap.
 */
package com.brararia.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.brararia.app.AppViewModel
import com.brararia.app.LocalPalette
import com.brararia.app.VOICES_EN
import com.brararia.app.VOICES_YUE
import com.brararia.app.SerifEn
import java.io.File

// the ~20s guided script used to make the user's own clone.
private const val CLONE_SCRIPT =
    "大家好，我是一名在外企工作的人。开会的时候经常要用英语沟通，可是我常常说不出口。" +
        "今天我想用自己的声音来练口语，看看能不能说得更自然一点。" +
        "这段话大概二十秒，够用来记住我的声音了。"

/**
 * two modes via `isFirstRun`:
 *  - first run: voice setup, then [onDone]
 *  - settings: same screen plus a "退出登录" link that calls `vm.signOut()`
 */
@Composable
fun OnboardingScreen(vm: AppViewModel, isFirstRun: Boolean, onDone: () -> Unit) {
    // All the colors used below come from this palette, so the screen follows whatever palette
    // LocalPalette provides.
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // The context is used for the permission check, for the cache directory that holds the clone
    // sample, and by vm.recorder.start.
    val ctx = LocalContext.current

    // --- voice-clone recorder ---
    var cloneRecording by remember { mutableStateOf(false) }
    // `cloneFile` holds the recorded sample used to clone the user's voice.
    val cloneFile = remember { File(ctx.cacheDir, "my-voice.m4a") }

    // mic permission: asked when the user taps the record-clone button, not on screen entry
    var hasMicPermission by remember {
        // The permission is read only once, at first composition, because remember has no key;
        // after that only the launcher callback below changes it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The callback only records the result. The press that opened the dialog does not start
    // recording, so the user has to press again after granting.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasMicPermission = granted
    }

    // These start from the stored ids, and taps below change only these local copies. A blank id
    // counts as the first voice of each list in the selection tests.
    var voiceEn by remember { mutableStateOf(vm.store.voice("en")) }
    var voiceYue by remember { mutableStateOf(vm.store.voice("yue")) }

    // one-time fetch of the clone script.
    LaunchedEffect(Unit) { vm.loadCloneScript() }

    // The whole screen is one scrolling column. System bar and keyboard padding are applied before
    // the scroll, so the content scrolls inside the padded area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.paper)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // header
        Spacer(Modifier.height(26.dp))
        // The heading switches between a first-run prompt and a plain settings title.
        Text(
            text = if (isFirstRun) "选个声音\n就可以开始" else "设置",
            fontFamily = SerifEn, fontSize = 30.sp, color = p.ink, lineHeight = 40.sp
        )
        Spacer(Modifier.height(10.dp))
        Text("挑一个你想练的语言和听着顺耳的声音。随时能在这里改。", fontSize = 13.5.sp, color = p.ink3, lineHeight = 24.sp)

        // Together with the next spacer, this leaves a 50dp gap before the clone section.
        Spacer(Modifier.height(26.dp))

        // voice clone — two states:
        //  - no clone yet: the script to read and a hold-to-record button; a spinner while the clone is
        //    being generated, an amber note if it failed.
        //  - has clone: a "use my voice" toggle and a preview button.
        Spacer(Modifier.height(24.dp))
        Text("我的声音", fontSize = 11.sp, color = p.faint, letterSpacing = 0.5.sp)
        Spacer(Modifier.height(4.dp))
        // The caption changes with the same blank check that picks the clone branch below.
        Text(
            if (vm.myVoiceId.isBlank()) "录 20 秒普通话，之后让「你自己」把英文读给你听——你追的不再是别人。" else "已经有你的声音了。开着它，跟读时听到的就是你自己。",
            fontSize = 11.sp, color = p.faint2, lineHeight = 18.sp
        )
        Spacer(Modifier.height(10.dp))

        // A blank vm.myVoiceId means no clone exists, so the recorder flow is shown; any non-blank
        // id shows the toggle and preview instead.
        if (vm.myVoiceId.isBlank()) {
            when (vm.cloneState) {
                // cloneState codes as this screen reads them: 2 is generating, and any other value
                // shows the script and the record button, below a failure note when it is 3.
                2 -> {
                    // "generating…" spinner while the clone is being made
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                        // The spinner is fixed at 15dp with a thin stroke so it sits inline with
                        // the status text.
                        CircularProgressIndicator(modifier = Modifier.size(15.dp), color = p.accent, strokeWidth = 2.dp)
                        Text("正在生成你的声音…大约二十秒", color = p.ink3, fontSize = 12.sp)
                    }
                }
                else -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // State 3 is set either by the release handler below, when a recording is
                        // rejected, or by whatever vm sets it to.
                        if (vm.cloneState == 3) AmberNote("这次没做成，不是你的问题。", "录满 20 秒、安静一点再来一次通常就好。")
                        // The prompt wording follows the same blank check that decides which
                        // script text is shown in the card below.
                        Text(
                            if (vm.cloneScript.isBlank()) "按住读这段话（约 20 秒）：" else "按住读这段今天的新闻（约 20 秒）：",
                            fontSize = 11.5.sp, color = p.ink3
                        )
                        KCard(corner = 12.dp) {
                            // The built-in CLONE_SCRIPT is shown while vm.cloneScript is blank,
                            // for example before loadCloneScript has filled it or if it never
                            // does.
                            Text(
                                if (vm.cloneScript.isBlank()) CLONE_SCRIPT else vm.cloneScript,
                                modifier = Modifier.padding(14.dp), fontSize = 13.sp,
                                color = p.ink2, lineHeight = 23.sp
                            )
                        }
                        // hold-to-record button for the clone sample
                        HoldButton(
                            label = if (cloneRecording) "松开结束" else "按住录我的声音",
                            sublabel = "至少 10 秒，越自然越像",
                            active = cloneRecording, height = 72.dp,
                            onPress = {
                                if (!hasMicPermission) {
                                    // Recording does not start here. The result arrives later in
                                    // the launcher callback, which only updates hasMicPermission.
                                    permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                } else if (vm.recorder.start(ctx, cloneFile)) {
                                    // onRelease checks this flag first. A press that only asked for
                                    // permission, or whose start returned false, ends without
                                    // calling stop.
                                    cloneRecording = true
                                }
                            },
                            onRelease = {
                                val wasRec = cloneRecording
                                cloneRecording = false
                                if (!wasRec) return@HoldButton
                                val ok = vm.recorder.stop()
                                // a missing or too-short recording counts as a failed clone
                                if (ok && cloneFile.exists() && cloneFile.length() > 40_000) {
                                    // The file must pass the size check above, so a 39,000-byte
                                    // file sets state 3 without calling cloneMyVoice. The callback
                                    // passed here is empty, so the outcome shows only through what
                                    // this screen reads from vm.
                                    vm.cloneMyVoice(cloneFile) { }
                                } else {
                                    // Setting state 3 shows the amber failure note above the
                                    // recorder on the next composition.
                                    vm.cloneState = 3
                                }
                            }
                        )
                    }
                }
            }
        } else {
            // has clone → use-my-voice toggle + preview
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping passes the inverse of vm.useMyVoice to toggleMyVoice. The fill, border
                // and label all read the same flag, so they change together.
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .background(if (vm.useMyVoice) p.accentSoft else p.surface)
                        .border(1.dp, if (vm.useMyVoice) p.accent else p.border, RoundedCornerShape(10.dp))
                        .clickable { vm.toggleMyVoice(!vm.useMyVoice) }
                        .padding(horizontal = 13.dp, vertical = 10.dp)
                ) { Text(if (vm.useMyVoice) "✓ 正在用我的声音" else "用我的声音", color = if (vm.useMyVoice) p.accentDeep else p.ink2, fontSize = 12.5.sp) }
                // The preview button has no state of its own and only calls vm.previewMyVoice.
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp)).background(p.sunk)
                        .clickable { vm.previewMyVoice() }
                        .padding(horizontal = 13.dp, vertical = 10.dp)
                ) { Text("▶ 试听", color = p.ink2, fontSize = 12.5.sp) }
            }
        }

        // speaking voice — English preview/pick
        Spacer(Modifier.height(24.dp))
        Text("发音声音", fontSize = 11.sp, color = p.faint, letterSpacing = 0.5.sp)
        Spacer(Modifier.height(4.dp))
        Text("点一下就能试听，随时可换。", fontSize = 11.sp, color = p.faint2)
        Spacer(Modifier.height(10.dp))
        Text("英语", fontSize = 11.5.sp, color = p.ink3)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked(2) lays out the English voices two per row, so five voices would give rows
            // of 2, 2 and 1.
            VOICES_EN.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { v ->
                        val sel = if (voiceEn.isBlank()) v == VOICES_EN.first() else voiceEn == v.id
                        // A tap both selects this voice in local state and plays its sample under
                        // the language code "en".
                        Box(
                            Modifier.clip(RoundedCornerShape(10.dp))
                                .background(if (sel) p.accentSoft else p.surface)
                                .border(1.dp, if (sel) p.accent else p.border, RoundedCornerShape(10.dp))
                                .clickable { voiceEn = v.id; vm.previewVoice("en", v.id, v.sample) }
                                .padding(horizontal = 12.dp, vertical = 9.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("▶", color = if (sel) p.accentDeep else p.faint, fontSize = 8.sp)
                                Text(v.label, color = if (sel) p.accentDeep else p.ink2, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }

        // cantonese voice
        Spacer(Modifier.height(14.dp))
        Text("粤语", fontSize = 11.5.sp, color = p.ink3)
        Spacer(Modifier.height(8.dp))
        // The Cantonese voices are not chunked, so all of them share a single row.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            VOICES_YUE.forEach { v ->
                val sel = if (voiceYue.isBlank()) v == VOICES_YUE.first() else voiceYue == v.id
                // A tap sets voiceYue and previews the sample under the language code "yue".
                Box(
                    Modifier.clip(RoundedCornerShape(10.dp))
                        .background(if (sel) p.accentSoft else p.surface)
                        .border(1.dp, if (sel) p.accent else p.border, RoundedCornerShape(10.dp))
                        .clickable { voiceYue = v.id; vm.previewVoice("yue", v.id, v.sample) }
                        .padding(horizontal = 12.dp, vertical = 9.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("▶", color = if (sel) p.accentDeep else p.faint, fontSize = 8.sp)
                        Text(v.label, color = if (sel) p.accentDeep else p.ink2, fontSize = 12.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(30.dp))
        // The main button only calls onDone in both modes. Nothing is saved here; the only call
        // that receives a picked voice id is vm.previewVoice.
        Box(
            Modifier.fillMaxWidth().height(60.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(p.accent)
                .clickable { onDone() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (isFirstRun) "开始第一句" else "完成",
                color = p.onAccent, fontSize = 16.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp
            )
        }

        // sign-out — only shown in settings mode
        if (!isFirstRun) {
            Spacer(Modifier.height(20.dp))
            // Aligning the link to the center overrides the column's start alignment for this one
            // item.
            Text("退出登录", color = p.faint, fontSize = 12.5.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { vm.signOut() })
        }
        // A bottom spacer keeps the last item clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(26.dp))
    }
}
