package com.brararia.app

import androidx.compose.ui.graphics.Color

// Theme colours, including the warning tints, plus whether the palette is a dark one.
data class Palette(
    val paper: Color, val surface: Color, val sunk: Color, val border: Color,
    val ink: Color, val ink2: Color, val ink3: Color, val faint: Color, val faint2: Color,
    val accent: Color, val accentDeep: Color, val accentSoft: Color, val onAccent: Color,
    val warnBorder: Color, val warnBg: Color, val warnText: Color, val warnText2: Color,
    val isDark: Boolean,
)
