/*
 * Builds the capture screen, where the user types a Chinese sentence or holds a mic button to
 * speak it, then asks the view model to produce an English or Cantonese version. The text lives in
 * vm.captureText and the target in vm.targetLang. Editing the text triggers a delayed prewarm, and
 * the main button calls vm.generate with onResult as its callback. A press-and-hold gesture runs
 * startTalk on finger-down and stopTalk on release. These drive vm.wavRecorder and leave integer
 * outcome codes in vm.asrState, which the screen turns into inline notes, while a polling effect
 * mirrors the recorder's level and elapsed time into local state.
 */
package com.brararia.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.brararia.app.AppViewModel
import com.brararia.app.GenState
import com.brararia.app.LocalPalette
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** Capture: type the sentence, or hold the mic to say it. */
@Composable
fun CaptureScreen(vm: AppViewModel, onResult: () -> Unit, onLibrary: () -> Unit,
                  onWordbook: () -> Unit, onSettings: () -> Unit) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    // Collected as Compose state so the footer counts recompose when the store lists change; only
    // their sizes are read here.
    val sentences by vm.store.sentences.collectAsState()
    val words by vm.store.words.collectAsState()
    // Local flag set only through the callbacks handed to startTalk and stopTalk. It keys the
    // polling effect below and switches the mic visuals.
    var recording by remember { mutableStateOf(false) }
    // Cached mic permission; updated by the permission request result.
    var hasPermission by remember {
        // Checked once on first composition and kept by remember; after that, only the launcher
        // result at the next line changes it.
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // Updating hasPermission restarts both pointerInput blocks, because they are keyed on it, so
    // the next press sees the new value instead of the old false.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> hasPermission = granted }
    // The same cache path is handed to every stopToWav call; remember keeps one File object for
    // the life of this composition.
    val asrFile = remember { File(ctx.cacheDir, "asr-input.wav") }
    // Live mic level and elapsed time while recording.
    val micLevel = remember { mutableStateOf(0f) }
    val micMs = remember { mutableStateOf(0L) }
    // Restarts whenever recording flips. While it is true, it copies level and elapsed time every
    // 80 ms, about 12 updates a second. When it is false, both values reset to zero, so a new take
    // starts from a clean display.
    LaunchedEffect(recording) {
        if (recording) while (recording) { micLevel.value = vm.wavRecorder.level; micMs.value = vm.wavRecorder.elapsedMs; delay(80) }
        else { micLevel.value = 0f; micMs.value = 0L }
    }
    // A new capture visit gets fresh state.
    LaunchedEffect(Unit) { vm.freshCaptureIfConsumed() }
    // Prewarm after a short pause once there are at least 2 characters; otherwise drop the prewarm.
    LaunchedEffect(vm.captureText, vm.targetLang) {
        // Each keystroke or language change cancels the running effect and its delay. The prewarm
        // therefore fires only after the trimmed text has stayed unchanged for 500 ms. For
        // example, " a " trims to one character and calls dropPrewarm, while "ab" followed by a
        // pause calls prewarm("ab").
        val t = vm.captureText.trim()
        if (t.length < 2) vm.dropPrewarm() else { delay(500); vm.prewarm(t) }
    }
    // Keyboard dismiss hooks.
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Uses isNotBlank, so input made only of spaces keeps the empty-state layout. The placeholder,
    // which checks isEmpty, is still hidden for that input.
    val hasText = vm.captureText.isNotBlank()
    // Both generation phases count as busy. The when block below checks this before hasText, so
    // the button and the small mic are hidden during generation.
    val generating = vm.genState is GenState.Loading || vm.genState is GenState.Streaming
    // Code 2 is never assigned in this file; it is read here to show the transcribing hint and
    // spinner.
    val transcribing = vm.asrState == 2

    // imePadding comes before verticalScroll, so the scrollable content is inset above the
    // keyboard. The tap detector on the whole column clears focus and hides the keyboard.
    Column(Modifier.fillMaxSize().background(p.paper).systemBarsPadding().imePadding()
        // Tap outside the input dismisses the keyboard.
        .pointerInput(Unit) { detectTapGestures { focus.clearFocus(); keyboard?.hide() } }
        .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        // top bar
        Row(Modifier.fillMaxWidth().height(52.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Formatted during composition, so the shown time changes only when the screen
            // recomposes, not on a timer.
            Text(SimpleDateFormat("EEEE · HH:mm", Locale.CHINA).format(Date()), color = p.faint, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Index 1 maps to "yue" and index 0 to "en"; any targetLang other than "yue"
                // selects index 0.
                SegToggle(listOf("英语", "粤语"), if (vm.targetLang == "yue") 1 else 0) { vm.setTarget(if (it == 1) "yue" else "en") }
                Box(Modifier.size(26.dp).clip(CircleShape).border(1.dp, p.border, CircleShape).clickable { onSettings() }, contentAlignment = Alignment.Center) {
                    Text("⋯", color = p.faint, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(22.dp))

        // The heading shrinks from 27 sp to 20 sp, and its line height from 40 sp to 30 sp, once
        // the text is not blank.
        Text(if (hasText) "这句话怎么说？" else "今天有哪句话\n没说出来？", color = p.ink,
            fontSize = if (hasText) 20.sp else 27.sp, lineHeight = if (hasText) 30.sp else 40.sp)
        if (!hasText) {
            Spacer(Modifier.height(12.dp))
            Text(if (vm.targetLang == "yue") "普通话说出来或打出来都行，帮你换成地道粤语。" else "中文说出来或打出来都行，剩下的交给我。", color = p.faint, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))

        // input card; the gray placeholder shows while the field is empty
        KCard(corner = 16.dp) {
            Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 96.dp), contentAlignment = Alignment.TopStart) {
                    // The placeholder sits under the text field in the same Box and is drawn only
                    // while the text is exactly empty.
                    if (vm.captureText.isEmpty())
                        Text(if (vm.targetLang == "yue") "例：谢谢，帮我去冰。" else "例：这周排期满了，最快下周三。",
                            color = p.faint2, fontSize = 15.sp, lineHeight = 25.sp)
                    // take(200) caps the length on every edit. Pasting 250 characters keeps the
                    // first 200, and the counter then reads "200 / 200".
                    BasicTextField(value = vm.captureText, onValueChange = { vm.captureText = it.take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = p.ink, fontSize = 16.sp, lineHeight = 29.sp),
                        cursorBrush = SolidColor(p.accent))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("${vm.captureText.length} / 200", color = p.faint2, fontSize = 11.sp)
                    if (transcribing) Text("正在识别你刚说的话…", color = p.accent, fontSize = 11.sp)
                }
            }
        }

        // errors (only when something happened)
        val gs = vm.genState
        // A generation error shows as a note even while the mic notes below are also visible,
        // because it reads genState rather than asrState.
        if (gs is GenState.Error) { Spacer(Modifier.height(14.dp)); AmberNote(gs.msg, null) }
        // No mic permission yet: ask for it.
        if (vm.asrState == 5) { Spacer(Modifier.height(14.dp)); AmberNote("先给一下麦克风权限。", "允许之后，按住就能说。") }
        // The recorder could not start: another app holds the mic.
        if (vm.asrState == 6) {
            Spacer(Modifier.height(14.dp))
            AmberNote("麦克风被别的应用占着。", "挂掉通话或关掉正在录音的应用，再按一次。")
        }
        // Held too briefly.
        if (vm.asrState == 7) {
            Spacer(Modifier.height(14.dp))
            AmberNote("按得太短了。", "按住别松，说完整一句再抬手。")
            Spacer(Modifier.height(8.dp))
            // Setting code 0 hides the note; the same reset is used for codes 8 and 3.
            Text("知道了", color = p.accent, fontSize = 12.sp, modifier = Modifier.clickable { vm.asrState = 0 })
        }
        // Held long enough but no sound was heard.
        if (vm.asrState == 8) {
            Spacer(Modifier.height(14.dp))
            AmberNote("没听到声音。", "手别挡住麦克风，正常音量说一句试试。")
            Spacer(Modifier.height(8.dp))
            Text("知道了", color = p.accent, fontSize = 12.sp, modifier = Modifier.clickable { vm.asrState = 0 })
        }
        // Recognition failed: inline note with a dismiss action.
        if (vm.asrState == 3) {
            Spacer(Modifier.height(14.dp))
            AmberNote("这次没听清。", "再说一次，说完整一句就好；网络不稳时也会这样。键盘随时可用。")
            Spacer(Modifier.height(8.dp))
            Text("知道了", color = p.accent, fontSize = 12.sp, modifier = Modifier.clickable { vm.asrState = 0 })
        }
        Spacer(Modifier.height(28.dp))

        // Exactly one branch renders: the spinner while generating, otherwise the convert button
        // with a small mic when there is text, otherwise the large mic.
        when {
            generating -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = p.accent, strokeWidth = 3.dp)
                Text(if (vm.targetLang == "yue") "正在找最地道的粤语讲法…" else "正在找最地道的说法…",
                    color = p.ink3, fontSize = 13.sp)
            }
            hasText -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Sends the current text; there is no busy check here, because this branch is not
                // composed while generating.
                Box(Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(50.dp)).background(p.accent)
                    .clickable { vm.generate(vm.captureText) { onResult() } },
                    contentAlignment = Alignment.Center) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(if (vm.targetLang == "yue") "换成粤语" else "换成英文", color = p.onAccent, fontSize = 20.sp,
                            fontWeight = FontWeight.Medium, letterSpacing = 1.sp)
                        Text("下一步就是你出声", color = p.onAccent.copy(alpha = 0.66f), fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text("按住下面的麦克风也可以继续说", color = p.faint, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // hold to talk (on this screen too)
                Box(Modifier.size(56.dp).clip(CircleShape).background(if (recording) p.accent else p.sunk)
                    .pointerInput(hasPermission) {
                        // Each gesture is one press: finger-down starts the take, and lifting or a
                        // cancelled pointer stops it. A scroll that takes over the pointer
                        // therefore also ends recording.
                        awaitEachGesture {
                            awaitFirstDown()
                            startTalk(vm, permLauncher, hasPermission) { recording = it }
                            waitForUpOrCancellation()
                            stopTalk(vm, asrFile, recording) { recording = it }
                        }
                    },
                    contentAlignment = Alignment.Center) {
                    // The small button shows a live wave only while recording; it has no
                    // transcribing indicator, unlike the large button.
                    if (recording) LiveWave(micLevel.value, p.onAccent, 20.dp, bars = 5)
                    else WaveBars(991, 5, 18.dp, p.ink3, gap = 3.dp)
                }
            }
            else -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // primary target: hold to talk
                Box(Modifier.size(190.dp), contentAlignment = Alignment.Center) {
                    // The 190 dp soft circle behind the 172 dp accent circle leaves a 9 dp ring
                    // around the hold target.
                    Box(Modifier.size(190.dp).clip(CircleShape).background(p.accentSoft))
                    Box(Modifier.size(172.dp).clip(CircleShape).background(p.accent)
                        .pointerInput(hasPermission) {
                            awaitEachGesture {
                                awaitFirstDown()
                                startTalk(vm, permLauncher, hasPermission) { recording = it }
                                waitForUpOrCancellation()
                                stopTalk(vm, asrFile, recording) { recording = it }
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Transcribing takes precedence over the recording state.
                            if (transcribing) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = p.onAccent, strokeWidth = 2.5.dp)
                                Text("识别中…", color = p.onAccent, fontSize = 14.sp)
                            } else if (recording) {
                                // Live waveform from the mic level, release hint and elapsed time.
                                LiveWave(micLevel.value, p.onAccent, 30.dp)
                                Text("松开结束", color = p.onAccent, fontSize = 18.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp)
                                // Under 600 ms it shows a start prompt; after that it shows
                                // seconds to one decimal, so 1234 ms reads "1.2s".
                                val sec = if (micMs.value < 600L) "开始说吧…" else "%.1fs".format(micMs.value / 1000.0)
                                Text(sec, color = p.onAccent.copy(alpha = 0.7f), fontSize = 12.sp)
                            } else {
                                // The static bars replace the live wave when idle.
                                WaveBars(991, 9, 26.dp, p.onAccent, gap = 3.dp, minHeight = 3.dp)
                                Text("按住说中文", color = p.onAccent, fontSize = 18.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // secondary: tap to type
                Text("或者点上面的框打字", color = p.faint, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(40.dp))
        Row(Modifier.fillMaxWidth().height(58.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Counts come from the collected store lists; tapping the label opens the matching
            // screen.
            Text("记录 ${sentences.size}", color = p.faint2, fontSize = 12.sp, modifier = Modifier.clickable { onLibrary() })
            Spacer(Modifier.width(13.dp))
            Box(Modifier.width(1.dp).height(11.dp).background(p.border))
            Spacer(Modifier.width(13.dp))
            Text("生词本 ${words.size}", color = p.faint2, fontSize = 12.sp, modifier = Modifier.clickable { onWordbook() })
        }
    }
}

/** Starts recording, or asks for the mic permission when it is missing. */
private fun startTalk(
    vm: AppViewModel,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasPermission: Boolean,
    setRecording: (Boolean) -> Unit,
) {
    // Without permission, the press only shows code 5 and launches the request. recording stays
    // false, so the matching stopTalk returns at once.
    if (!hasPermission) {
        vm.asrState = 5
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Only show "recording" after the recorder actually starts.
    if (vm.wavRecorder.start()) {
        setRecording(true)
        vm.asrState = 1 // recording
    } else {
        vm.asrState = 6 // mic busy / unavailable
    }
}

/** Stops recording and either reports a too-short or silent hold, or sends the audio for transcription. */
private fun stopTalk(vm: AppViewModel, asrFile: File, recording: Boolean, setRecording: (Boolean) -> Unit) {
    // A press that never started recording, because permission was missing or the mic was busy,
    // leaves asrState as startTalk set it.
    if (!recording) return // never started -> nothing to close
    // Duration and the sound flag are read before the recorder is stopped. stopToWav runs on every
    // path, even when the hold is later rejected.
    val ms = vm.wavRecorder.elapsedMs
    val heard = vm.wavRecorder.heardSound
    val wav = vm.wavRecorder.stopToWav(asrFile)
    // Cleared before any check, so every outcome below ends the recording visuals and the polling
    // effect.
    setRecording(false)
    // Checks run in a fixed order: too short, then silent, then a missing file. A short hold whose
    // WAV also failed is therefore reported as code 7. The threshold is 700 ms, while the display
    // switches to seconds at 600 ms, so a 680 ms hold can show "0.7s" yet still be rejected.
    if (ms < 700L) {
        vm.asrState = 7 // too short
        return
    }
    // Held long enough but no sound above the silence threshold.
    if (!heard) {
        vm.asrState = 8
        return
    }
    if (wav == null) { vm.asrState = 3; return } // recorder failed
    // The callback passed to transcribe is empty; any result reaches this screen only through view
    // model state such as asrState.
    vm.transcribe(wav) { }
}
