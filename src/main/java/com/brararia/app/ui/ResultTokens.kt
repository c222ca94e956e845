/*
 * Lays out each token as a tappable word chip in a FlowRow, highlighted when its cleanToken form
 * is in selectedWords. A tap plays a long-press haptic and calls vm.toggleWord with the raw token,
 * and the highlight changes only once the caller recomposes with a new selectedWords.
 */
package com.brararia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.brararia.app.AppViewModel
import com.brararia.app.Palette
import com.brararia.app.SerifEn

/**
 * Line height scales with enSize at 1.35 times, so 16.sp text gets 21.6.sp lines.
 */
@Composable
fun FlowRowScope.ResultTokens(tokens: List<String>, selectedWords: Set<String>, isYue: Boolean, enSize: TextUnit, palette: Palette, haptic: HapticFeedback, vm: AppViewModel) {
    // Duplicate tokens each get a chip and highlight together, since selection is looked up by
    // cleaned text; an empty list draws nothing.
    tokens.forEach { tok ->
        val sel = selectedWords.contains(cleanToken(tok))
        // Cantonese text uses the default font; other text uses SerifEn.
        Text(tok, fontSize = enSize, fontFamily = if (isYue) null else SerifEn,
             lineHeight = enSize * 1.35f,
             color = if (sel) palette.accentDeep else palette.ink,
             textDecoration = if (sel) TextDecoration.Underline else TextDecoration.None,
             modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(if (sel) palette.accentSoft else Color.Transparent)
                 .clickable { haptic.performHapticFeedback(HapticFeedbackType.LongPress); vm.toggleWord(tok) }
                 .padding(horizontal = 3.dp, vertical = 1.dp))
    }
}
