/*
 * Renders a two-step email sign-in: the user enters an address, requests a one-time code, then
 * types the six-digit code to finish. All state lives in remembered Compose variables inside
 * AuthScreen. step picks the email form or the code form, while busy, err and cooldown drive the
 * main button, the error note and the resend link. send() and verify() launch coroutines in the
 * screen's scope that call Session, log events through Track against vm.store, and on success call
 * vm.onSignedIn() and then onDone().
 */
package com.brararia.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brararia.app.AppViewModel
import com.brararia.app.Session
import com.brararia.app.Track
import com.brararia.app.LocalPalette
import com.brararia.app.SerifEn

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AuthScreen(vm: AppViewModel, onDone: () -> Unit) {
    val c = LocalPalette.current
    val scope = rememberCoroutineScope()
    var step by remember { mutableIntStateOf(0) } // 0 流 email，1 流 验证码
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Seconds left before a resend is allowed; 0 means the resend link is enabled.
    var cooldown by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) { Track.firstOpenOnce(vm.store); Track.anon(vm.store, "auth_screen_view") }

    // Keyed on cooldown, so each decrement restarts the effect: 60 waits one second and becomes
    // 59, and so on down to 0, where the if ends the chain.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }

    val emailValid = email.contains("@") && email.contains(".") && email.length > 5
    // On step 1 the field keeps only digits, so a length of 6 means six digits.
    val canGo = if (step == 0) emailValid else code.length == 6

    // Requests a code for the normalized address and moves on to the code step
    fun send() {
        busy = true; err = null
        scope.launch {
            try {
                // Writing the normalized address back into email means verify() later sends the
                // same trimmed, lowercase address the code was issued for.
                val normalized = email.trim().lowercase()
                Session.requestCode(normalized)
                email = normalized
                // The step, cooldown and event change only after requestCode returns without
                // throwing, so a failed request keeps the user on the current step and shows the
                // error.
                step = 1
                cooldown = 60
                Track.anon(vm.store, "auth_code_sent")
            } catch (e: Exception) {
                err = e.message ?: "验证码没发出去，稍等一下再试。"
            }
            // Reached after both success and failure, since the catch does not rethrow.
            busy = false
        }
    }

    // The busy guard matters because onValueChange calls verify() as soon as six digits are
    // present, independent of the button's enabled state.
    fun verify() {
        if (busy) return
        busy = true; err = null
        scope.launch {
            try {
                Session.verify(email, code)
                Track.anon(vm.store, "auth_done")
                // onSignedIn() runs before onDone(), so whatever it sets up happens before the
                // caller leaves this screen.
                vm.onSignedIn()
                onDone()
            } catch (e: Exception) {
                err = e.message ?: "验证码不对，再看一眼邮件。"
                // Clearing the code empties the field for retyping and turns canGo false until six
                // new digits are entered.
                code = ""
            }
            busy = false
        }
    }

    // imePadding together with verticalScroll lets the content move and scroll when the keyboard
    // takes up the lower part of the screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.paper)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(60.dp))

        Text(
            if (step == 0) "Let's get you\nready to speak." else "查收邮件",
            color = c.ink,
            fontSize = 30.sp,
            fontFamily = SerifEn,
            lineHeight = 40.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            if (step == 0)
                "留个邮箱就能开始。没有别的步骤，不用配置任何东西。"
            else
                "验证码发到 $email 了，10 分钟内有效。",
            color = c.ink3,
            fontSize = 13.5.sp,
            lineHeight = 22.sp,
        )

        Spacer(Modifier.height(30.dp))

        KCard(pad = 12.dp) {
            Box(Modifier.fillMaxWidth().padding(16.dp)) {
                // Only one field is composed at a time; the placeholder Text sits under the field
                // in the same Box and is drawn only while the value is empty.
                if (step == 0) {
                    if (email.isEmpty())
                        Text("你的邮箱", color = c.faint2, fontSize = 16.sp)
                    BasicTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = c.ink, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Send,
                        ),
                        keyboardActions = KeyboardActions(onSend = {
                            if (emailValid) send()
                        }),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accent),
                    )
                } else {
                    if (code.isEmpty())
                        Text("6 位验证码", color = c.faint2, fontSize = 18.sp)
                    BasicTextField(
                        value = code,
                        onValueChange = {
                            code = it.filter { ch -> ch.isDigit() }.take(6)
                            if (code.length == 6) verify()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = c.ink, fontSize = 22.sp, fontWeight = FontWeight.Medium, letterSpacing = 8.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        cursorBrush = SolidColor(c.accent),
                    )
                }
            }
        }

        // Each new send() or verify() sets err to null first, which removes this note.
        err?.let {
            Spacer(Modifier.height(16.dp))
            AmberNote(it, null)
        }

        Spacer(Modifier.height(26.dp))

        Box(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(if (canGo) c.accent else c.accent.copy(alpha = 0.35f))
                .clickable(enabled = canGo && !busy) {
                    if (step == 0) send() else verify()
                },
            contentAlignment = Alignment.Center,
        ) {
            // The spinner replaces the label for as long as a request is running.
            if (busy)
                CircularProgressIndicator(Modifier.size(22.dp), color = c.onAccent, strokeWidth = 2.dp)
            else
                Text(
                    if (step == 0) "发送验证码" else "开始",
                    color = c.onAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp,
                )
        }

        if (step == 1) {
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                Text(
                    if (cooldown > 0) "${cooldown} 秒后可重发" else "重新发一封",
                    color = if (cooldown > 0) c.faint2 else c.accent,
                    fontSize = 12.5.sp,
                    modifier = Modifier.clickable(enabled = cooldown == 0) {
                        // Resending reuses send() with the already normalized email and restarts
                        // the 60-second cooldown on success.
                        send()
                    },
                )
                Spacer(Modifier.width(18.dp))
                // Going back clears the code and the error but keeps the typed email and any
                // running cooldown.
                Text("换个邮箱", color = c.faint, fontSize = 12.5.sp, modifier = Modifier.clickable { step = 0; code = ""; err = null })
            }
        }

        Spacer(Modifier.height(40.dp))
        Text(
            "你说的话会经过 Yiko 的服务器来生成句子和发音。我们不用它训练模型，你也可以随时删掉。",
            color = c.faint2,
            fontSize = 11.5.sp,
            lineHeight = 19.sp,
        )
        // Bottom spacing so the privacy note is not flush with the end of the scrolling column.
        Spacer(Modifier.height(30.dp))
    }
}
