/*
 * Reusable Compose building blocks that take their colors from LocalPalette: a bordered card,
 * static and level-driven waveform bars, a round play button, a press-and-hold button, a warning
 * note, a segmented toggle and a snapping speed slider. Each takes values and callbacks from its
 * caller. HoldButton and SpeedSlider report touch input back through those callbacks. HoldButton
 * reuses WaveBars for its recording look. SpeedSlider keeps a local copy of the rate, which is
 * reset whenever the caller passes a different rate.
 */
package com.brararia.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brararia.app.LabelSans
import com.brararia.app.LocalPalette
import kotlin.math.sin

/** 带描边的实色卡片 */
@Composable
fun KCard(
    modifier: Modifier = Modifier,
    corner: Dp = 14.dp,
    dashed: Boolean = false,
    pad: Dp = 0.dp,             // inner padding on every side
    vPad: Dp = pad,             // inner padding above and below
    shadow: Boolean = false,
    content: @Composable () -> Unit,
) {
    val p = LocalPalette.current
    // Modifier order matters here. The shadow comes before clip, so it is drawn outside the
    // rounded clip. The border follows the background, so it paints over it. Padding comes last,
    // so it insets the content inside the border. When dashed is true, the only change is that the
    // border is drawn at 80% alpha.
    Box(
        modifier
            .then(if (shadow) Modifier.shadow(6.dp, RoundedCornerShape(corner)) else Modifier)
            .clip(RoundedCornerShape(corner))
            .background(p.surface)
            .border(
                1.dp,
                if (dashed) p.border.copy(alpha = .8f) else p.border,
                RoundedCornerShape(corner),
            )
            .padding(horizontal = pad, vertical = vPad),
        content = { content() },
    )
}

/** 静态波形条。同一 seed 生成相同的柱高，高度封顶 0.85 */
@Composable
fun WaveBars(
    seed: Int,
    count: Int,
    maxHeight: Dp,
    color: Color,
    alpha: Float = 1f,
    barWidth: Dp = 2.5.dp,
    gap: Dp = 2.dp,
    minHeight: Dp = 0.dp,
    activeFrac: Float = 1f,     // share of bars drawn as already played; the rest are faded
) {
    // Heights are keyed on seed and count, so they are recomputed only when those change and stay
    // fixed across recompositions. Each step advances the sequence r, and a bar's height is
    // envelope × (r/233280) × 0.85 + 0.15, where the envelope 0.45+0.55·sin(i/(count−1)·π) peaks
    // at the middle. Example: a middle bar with r/233280 = 0.5 gives 1×0.5×0.85+0.15 = 0.575, and
    // the first bar with the same fraction gives about 0.34.
    val heights = remember(seed, count) {
        var r = seed
        List(count) { i ->
            r = (r * 9301 + 49297) % 233280
            ((sin(i.toDouble() / (count - 1) * Math.PI) * .55 + .45).toFloat() *
                (r / 233280f) * .85f + .15f).coerceIn(.12f, 1f)
        }
    }
    Row(
        Modifier.height(maxHeight),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // h is a fraction of maxHeight, raised to minHeight if it comes out smaller. Bar i is
        // drawn at full alpha while i < count × activeFrac, and at 30% of alpha otherwise. With
        // count 18 and activeFrac 0.5, bars 0–8 are full and bars 9–17 are faded.
        heights.forEachIndexed { i, h ->
            Box(
                Modifier
                    .width(barWidth).height((maxHeight * h).coerceAtLeast(minHeight))
                    .clip(RoundedCornerShape(2.dp))
                    .background(color.copy(alpha = if (i < count * activeFrac) alpha else alpha * .3f)),
            )
        }
    }
}

/** 录音时音量驱动的动态波形：整体起伏 ×1.6 放大 + 中段更高（sin 驼峰），
 *  每根 90ms 缓动跟随 level */
@Composable
fun LiveWave(
    level: Float,
    color: Color,
    maxHeight: Dp,
    bars: Int = 9,
    barWidth: Dp = 4.dp,
    gap: Dp = 3.dp,
) {
    // 每根相对高度（中段更高，sin 驼峰）= 0.45+0.55·sin(u·π)
    val heights = remember(bars) {
        // This is the envelope alone. Unlike WaveBars there is no random factor, so bars differ
        // only by position: the end bars get 0.45, and with the default 9 bars, bar 4 gets 1.0.
        List(bars) { i -> sin(i.toFloat() / (bars - 1) * Math.PI).toFloat() * .55f + .45f }
    }
    Row(
        Modifier.height(maxHeight),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each bar has its own animation and eases over 90 ms toward clamp(level,0,1)×1.6×v +
        // 0.18, kept within 0.12..1. At level 0 every bar rests at 0.18. At level 0.5 the middle
        // bar targets 0.98 and an end bar 0.54. Above about level 0.51 the middle bar sits at the
        // 1.0 cap.
        heights.forEachIndexed { i, v ->
            val h by animateFloatAsState(
                targetValue = (level.coerceIn(0f, 1f) * 1.6f * v + .18f)
                    .coerceIn(.12f, 1f),
                animationSpec = tween(90),
                label = "bar$i",
            )
            Box(
                Modifier
                    .width(barWidth).height(maxHeight * h)
                    .clip(RoundedCornerShape(2.dp)).background(color),
            )
        }
    }
}

/** 圆形 ▶ 按钮。fg 由调用方定；三角字号 = 0.34·size */
@Composable
fun PlayCircle(
    bg: Color,
    fg: Color,
    size: Dp = 30.dp,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the click ripple are
    // bounded by the circle. At the default 30 dp, the triangle is 10.2 sp.
    Box(
        Modifier
            .size(size).clip(CircleShape).background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text("▶", color = fg, fontSize = (.34f * size.value).sp)
    }
}

/** 长按录音按钮。
 *  手势 = 按下触发 onPress、松开触发 onRelease；"松开结束"字样靠 active 态渲染 */
@Composable
fun HoldButton(
    label: String,
    sublabel: String?,
    active: Boolean,            // 外部录音状态
    modifier: Modifier = Modifier,
    height: Dp = 100.dp,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    val p = LocalPalette.current
    // The gesture below outlives recompositions; these keep it calling the latest callbacks.
    val press by rememberUpdatedState(onPress)
    val release by rememberUpdatedState(onRelease)
    // 录音态呼吸缩放（tween 800ms 往返）
    val pulse = rememberInfiniteTransition(label = "pulse")
    // The target is 1.04 only while active. When inactive, the transition runs from 1 to 1, and
    // the scale modifier below ignores it as well, so the button stays still.
    val scale by pulse.animateFloat(
        1f, if (active) 1.04f else 1f,
        infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "s",
    )
    // A corner radius of half the height turns the box into a pill shape.
    Box(
        modifier.fillMaxWidth().height(height)
            .scale(if (active) scale else 1f)
            .clip(RoundedCornerShape(height / 2)).background(p.accent)
            .pointerInput(Unit) {
                // The pointerInput key is Unit, so this block is never restarted on recomposition.
                // It calls the onPress and onRelease of the latest composition.
                awaitEachGesture {
                    // Each gesture starts at the first finger down, and press() runs at once,
                    // before any movement.
                    val down = awaitFirstDown()
                    press()
                    // The loop waits until no event reports that same pointer as pressed. Other
                    // fingers are ignored, so lifting the first finger ends the hold even if a
                    // second finger is still down.
                    do {
                        val event = awaitPointerEvent()
                    } while (event.changes.any { it.pressed && it.id == down.id })
                    // release() runs once per gesture, after the first finger lifts.
                    release()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // 录音态显示波形，并把文案切成"松开结束"
            if (active) {
                // The seed is fixed, so the recording bars have the same shape every time.
                // activeFrac stays at its default, so all 18 bars are drawn at full alpha.
                WaveBars(4519, 18, 26.dp, p.onAccent,
                    barWidth = 4.dp, gap = 3.dp)
            }
            Text(
                if (active) "松开结束" else label,
                color = p.onAccent, fontSize = 20.sp,
                fontWeight = FontWeight.Medium, letterSpacing = 1.sp,
            )
            // The sublabel is hidden while recording, and also whenever it is null.
            if (!active && sublabel != null) {
                Text(sublabel, color = p.onAccent.copy(alpha = .66f), fontSize = 11.sp)
            }
        }
    }
}

/** 琥珀提示框。
 *  title(13sp, lh19)，body(12sp, lh20)，body 为空白时不显示 */
@Composable
fun AmberNote(title: String, body: String?) {
    val p = LocalPalette.current
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(p.warnBg),
    ) {
        Column(
            Modifier.padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, color = p.warnText, fontSize = 13.sp,
                fontWeight = FontWeight.Medium, lineHeight = 19.sp)
            if (!body.isNullOrBlank()) {
                Text(body, color = p.warnText2, fontSize = 12.sp, lineHeight = 20.sp)
            }
        }
    }
}

/** 分段开关：选中段以 surface 底色高亮，点击无涟漪 */
@Composable
fun SegToggle(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val p = LocalPalette.current
    // The 2 dp padding leaves a rim of sunk color around the segments. The 7 dp inner corner is
    // the outer 9 dp minus that rim, so the curves stay concentric.
    Row(
        Modifier.clip(RoundedCornerShape(9.dp)).background(p.sunk).padding(2.dp),
    ) {
        options.forEachIndexed { i, s ->
            val sel = i == selected
            // If selected matches no index, no segment is highlighted. remember runs inside the
            // loop, which gives each position its own interaction source. With indication set to
            // null, taps show no ripple.
            Box(
                Modifier.clip(RoundedCornerShape(7.dp))
                    .background(if (sel) p.surface else Color.Transparent)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onSelect(i) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                Text(s, color = if (sel) p.ink else p.faint,
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = LabelSans)
            }
        }
    }
}

/** 语速滑条（0.5–1.5×，每 0.1 一档）。
 *  onChange 在档位变化时回调并伴随触感，onCommit 在松手时回调。
 *  「1.0×」显示为灰色，其它倍速显示为强调色 */
@Composable
fun SpeedSlider(
    rate: Float,
    onChange: (Float) -> Unit,
    onCommit: (Float) -> Unit,
) {
    val p = LocalPalette.current
    val haptic = LocalHapticFeedback.current
    // This holds the value shown while dragging. It is keyed on rate, so when the caller passes a
    // different rate, the copy is replaced and any in-progress drag value is dropped.
    val live = remember(rate) { mutableFloatStateOf(rate) }
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)) {
        Text("语速", color = p.faint, fontSize = 11.sp)
        // No steps are set on the Slider. Because value is always the snapped live value, the
        // thumb moves in 0.1 jumps.
        Slider(
            value = live.floatValue,
            onValueChange = { raw ->
                // 吸附 0.1 档：连续值→.1，没变化不触发
                val v = (Math.round(raw * 10f) / 10f).coerceIn(0.5f, 1.5f)
                if (v != live.floatValue) {
                    live.floatValue = v
                    // 档位变化滴一下
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onChange(v)
                }
            },
            onValueChangeFinished = { onCommit(live.floatValue) },
            valueRange = 0.5f..1.5f,
            modifier = Modifier.weight(1f).height(36.dp),
            colors = SliderDefaults.colors(
                thumbColor = p.accent, activeTrackColor = p.accent,
                inactiveTrackColor = p.sunk,
            ),
        )
        // Values are built as n/10f, so the 1.0 step equals 1f exactly and matches the grey-color
        // test.
        Text("%.1f×".format(live.floatValue),
            modifier = Modifier.width(34.dp),
            color = if (live.floatValue == 1f) p.faint else p.accentDeep,
            fontSize = 11.5.sp, fontWeight = FontWeight.Medium, fontFamily = LabelSans,
            textAlign = TextAlign.End)
    }
}
