/*
 * Defines the light and dark palettes, two font families and the theme composable that picks
 * between them. YikoTheme reads the system dark-mode setting, builds a Material3 color scheme from
 * a few palette fields and provides the whole palette through LocalPalette, so composables can
 * also read colors the Material scheme does not hold. The scheme and LocalPalette always come from
 * the same palette.
 */
package com.brararia.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/**
 * Arguments are positional, so their order must match the Palette constructor parameters;
 * DarkPalette follows the same order.
 */
val LightPalette = Palette(
    Color(0xFFF7F6F3), Color(0xFFFFFFFF), Color(0xFFF1EFEA), Color(0xFFE6E2DB),
    Color(0xFF1B1A18), Color(0xFF4E4A44), Color(0xFF6E6A63),
    Color(0xFF9A958C), Color(0xFFB5B0A7), Color(0xFF4A55A5),
    Color(0xFF3C4689), Color(0x174A55A5), Color(0xFFFFFFFF),
    Color(0xFFB07E3F), Color(0xFFF6EBDD), Color(0xFF4A4133), Color(0xFF6C6353),
    false
)

val DarkPalette = Palette(
    Color(0xFF121213), Color(0xFF1B1B1D), Color(0xFF26262A), Color(0xFF2C2C2E),
    Color(0xFFF0EEEA), Color(0xFFC6C2BB), Color(0xFF9B9790),
    Color(0xFF7E7A74), Color(0xFF5E5A54), Color(0xFF5867C4),
    Color(0xFF9AA5E2), Color(0x2E5867C4), Color(0xFFFFFFFF),
    Color(0xFFC89A5E), Color(0xFF2A2118), Color(0xFFE3D5C2), Color(0xFFB9A88E),
    true
)

/**
 * Static local defaulting to LightPalette, so reads outside YikoTheme get light colors; a change
 * of provided value recomposes the whole provided subtree rather than only its readers.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

// Newsreader variable serif with a fixed optical size
val SerifEn = FontFamily(
    Font(R.font.newsreader, weight = FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400), FontVariation.Setting("opsz", 18f))),
    Font(R.font.newsreader, weight = FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500), FontVariation.Setting("opsz", 18f))),
)
// Instrument Sans with explicit weight variants
val LabelSans = FontFamily(
    Font(R.font.instrument_sans, weight = FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.instrument_sans, weight = FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.instrument_sans, weight = FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
)

@Composable
fun YikoTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val p = if (dark) DarkPalette else LightPalette
    // Both branches map the same five palette fields; only the Material base scheme differs, which
    // fills the remaining roles with its own light or dark defaults.
    val scheme = if (dark) darkColorScheme(
        primary = p.accent, background = p.paper, onBackground = p.ink, surface = p.surface, onSurface = p.ink
    ) else lightColorScheme(
        primary = p.accent, background = p.paper, onBackground = p.ink, surface = p.surface, onSurface = p.ink
    )
    // Provides the palette outside MaterialTheme so content sees both.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
