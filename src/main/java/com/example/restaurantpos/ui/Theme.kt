/*
 * Defines six named light and dark colour-scheme pairs, a lookup that turns a preset id string
 * into one of them, and the PosTheme composable that wraps screens in Material 3 theming. PosTheme
 * first resolves light or dark mode from its theme string. It then takes the matching scheme from
 * the preset returned by themePresetById and builds Material shapes from the design tokens for the
 * given style. Finally it provides those tokens through LocalPosDesign around a MaterialTheme that
 * also carries AppTypography. Null or unrecognised inputs never throw: the mode falls back to the
 * system setting and the preset to the first list entry.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Mode values compared in PosTheme. Only THEME_DARK and THEME_LIGHT force a mode, so THEME_SYSTEM,
 * null or any other string follows the device setting.
 */
const val THEME_SYSTEM = "system"
const val THEME_LIGHT = "light"
const val THEME_DARK = "dark"
/**
 * Preset ids are matched by exact, case-sensitive equality in themePresetById. A string that
 * differs only in case, such as "Ocean", counts as unknown and falls back to the first preset.
 */
const val THEME_PRESET_MIDNIGHT = "midnight"
const val THEME_PRESET_DEFAULT = "default"
const val THEME_PRESET_OCEAN = "ocean"
const val THEME_PRESET_FOREST = "forest"
const val THEME_PRESET_EMBER = "ember"
const val THEME_PRESET_SLATE = "slate"

// "Expeditor" preset (id "midnight"; the legacy id "cobalt" also resolves here).
private val MidnightLight = lightColorScheme(
    primary = Color(0xFFC9331B), onPrimary = Color(0xFFFFF6F0),
    primaryContainer = Color(0xFFFBE3D3), onPrimaryContainer = Color(0xFF571F0E),
    secondary = Color(0xFF6B5D4F), onSecondary = Color(0xFFFFF6F0),
    secondaryContainer = Color(0xFFEFE6DA), onSecondaryContainer = Color(0xFF2A211A),
    background = Color(0xFFFBF6EE), onBackground = Color(0xFF211A14),
    surface = Color(0xFFFFFDF8), onSurface = Color(0xFF211A14),
    surfaceVariant = Color(0xFFEFE7DA), onSurfaceVariant = Color(0xFF5C4F42),
    error = Color(0xFFBA1A1A), onError = Color(0xFFFFFFFF),
    outline = Color(0xFF8A7A68), outlineVariant = Color(0x338A6F4D),
)
/**
 * Any slot not named here, such as tertiary, keeps the darkColorScheme default. The leading 0x33
 * byte of outlineVariant is the alpha, about 20% opacity, so that outline blends with what lies
 * under it. The other presets leave outlineVariant at the library default.
 */
private val MidnightDark = darkColorScheme(
    primary = Color(0xFFFF5A36), onPrimary = Color(0xFF2A0E08),
    primaryContainer = Color(0xFF66281A), onPrimaryContainer = Color(0xFFFFD9CC),
    secondary = Color(0xFFB8A999), onSecondary = Color(0xFF241D18),
    secondaryContainer = Color(0xFF2E2A26), onSecondaryContainer = Color(0xFFE8E0D4),
    background = Color(0xFF141110), onBackground = Color(0xFFF4EDE3),
    surface = Color(0xFF1D1917), onSurface = Color(0xFFF4EDE3),
    surfaceVariant = Color(0xFF2A2521), onSurfaceVariant = Color(0xFFCFC4B4),
    error = Color(0xFFFF7A66), onError = Color(0xFF3A0C0A),
    outline = Color(0xFF6B5C4D), outlineVariant = Color(0x33D8CBB8),
)

/**
 * The Default preset's primary and onPrimary colours are kept as named values and are used only by
 * DefaultLight and DefaultDark below.
 */
private val PurplePrimaryLight = Color(0xFF5B3FA0)
private val PurpleOnPrimaryLight = Color(0xFFFFFFFF)
private val PurplePrimaryDark = Color(0xFFB9A6F2)
private val PurpleOnPrimaryDark = Color(0xFF1B1230)

/**
 * Unlike the Midnight pair, DefaultLight and DefaultDark set no outlineVariant, so it comes from
 * the lightColorScheme and darkColorScheme defaults along with tertiary and the other unnamed
 * slots.
 */
private val DefaultLight = lightColorScheme(
    primary = PurplePrimaryLight, onPrimary = PurpleOnPrimaryLight,
    primaryContainer = Color(0xFFECE6FA), onPrimaryContainer = Color(0xFF241A47),
    secondary = Color(0xFF5F5A72), onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFE4DFF4), onSecondaryContainer = Color(0xFF1C182B),
    background = Color(0xFFFCFCFF), onBackground = Color(0xFF1B1B21),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF1B1B21),
    surfaceVariant = Color(0xFFE7E1F0), onSurfaceVariant = Color(0xFF4B4661),
    error = Color(0xFFBA1A1A), onError = Color(0xFFFFFFFF),
    outline = Color(0xFF5F5A72),
)
private val DefaultDark = darkColorScheme(
    primary = PurplePrimaryDark, onPrimary = PurpleOnPrimaryDark,
    primaryContainer = Color(0xFF3A2D6B), onPrimaryContainer = Color(0xFFE6DEFF),
    secondary = Color(0xFFC8C2DC), onSecondary = Color(0xFF322F42),
    secondaryContainer = Color(0xFF464358), onSecondaryContainer = Color(0xFFE4DFF4),
    background = Color(0xFF121019), onBackground = Color(0xFFE6E1F0),
    surface = Color(0xFF1B1726), onSurface = Color(0xFFE6E1F0),
    surfaceVariant = Color(0xFF322D44), onSurfaceVariant = Color(0xFFC8C2DC),
    error = Color(0xFFF2B8B5), onError = Color(0xFF3A0C0A),
    outline = Color(0xFFA9A4C5),
)

/**
 * Ocean, Forest, Ember and Slate give background and surface the same colour within each mode, so
 * a surface does not stand apart from the screen behind it by base colour.
 */
private val OceanLight = lightColorScheme(
    primary = Color(0xFF0061A4), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFFD2E4FF), onPrimaryContainer = Color(0xFF001D36),
    secondary = Color(0xFF52606F), onSecondary = Color(0xFFFFFFFF), secondaryContainer = Color(0xFFD6E4F7), onSecondaryContainer = Color(0xFF0F1D29),
    background = Color(0xFFF9F9FF), onBackground = Color(0xFF191C20), surface = Color(0xFFF9F9FF), onSurface = Color(0xFF191C20),
    surfaceVariant = Color(0xFFDFE2EB), onSurfaceVariant = Color(0xFF43474E), error = Color(0xFFBA1A1A), onError = Color(0xFFFFFFFF),
    outline = Color(0xFF5C6069),
)
private val OceanDark = darkColorScheme(
    primary = Color(0xFF9BC9FF), onPrimary = Color(0xFF003258), primaryContainer = Color(0xFF00497C), onPrimaryContainer = Color(0xFFD2E4FF),
    secondary = Color(0xFFBAC8DA), onSecondary = Color(0xFF243240), secondaryContainer = Color(0xFF3B4857), onSecondaryContainer = Color(0xFFD6E4F7),
    background = Color(0xFF111418), onBackground = Color(0xFFE1E2E9), surface = Color(0xFF111418), onSurface = Color(0xFFE1E2E9),
    surfaceVariant = Color(0xFF43474E), onSurfaceVariant = Color(0xFFC3C6CF), error = Color(0xFFF2B8B5), onError = Color(0xFF3A0C0A),
    outline = Color(0xFFA3A7AF),
)

/**
 * Same slot layout as Ocean: each onX colour is chosen to read on its X colour, and the containers
 * are lighter in light mode and darker in dark mode.
 */
private val ForestLight = lightColorScheme(
    primary = Color(0xFF006C4C), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFF9EF2CC), onPrimaryContainer = Color(0xFF002115),
    secondary = Color(0xFF4E6357), onSecondary = Color(0xFFFFFFFF), secondaryContainer = Color(0xFFD1E8D9), onSecondaryContainer = Color(0xFF0C2017),
    background = Color(0xFFFBFDF8), onBackground = Color(0xFF191C1A), surface = Color(0xFFFBFDF8), onSurface = Color(0xFF191C1A),
    surfaceVariant = Color(0xFFDCE5DC), onSurfaceVariant = Color(0xFF404943), error = Color(0xFFBA1A1A), onError = Color(0xFFFFFFFF),
    outline = Color(0xFF5A635C),
)
private val ForestDark = darkColorScheme(
    primary = Color(0xFF7DD9B0), onPrimary = Color(0xFF003828), primaryContainer = Color(0xFF00513A), onPrimaryContainer = Color(0xFF9EF2CC),
    secondary = Color(0xFFB5CCBD), onSecondary = Color(0xFF21332A), secondaryContainer = Color(0xFF374940), onSecondaryContainer = Color(0xFFD1E8D9),
    background = Color(0xFF141615), onBackground = Color(0xFFE1E3DF), surface = Color(0xFF141615), onSurface = Color(0xFFE1E3DF),
    surfaceVariant = Color(0xFF404943), onSurfaceVariant = Color(0xFFC0C9C0), error = Color(0xFFF2B8B5), onError = Color(0xFF3A0C0A),
    outline = Color(0xFFA0A9A1),
)

private val EmberLight = lightColorScheme(
    primary = Color(0xFF8F4C00), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFFFFDCC7), onPrimaryContainer = Color(0xFF2E1500),
    secondary = Color(0xFF6F5B40), onSecondary = Color(0xFFFFFFFF), secondaryContainer = Color(0xFFFBE0C2), onSecondaryContainer = Color(0xFF27190C),
    background = Color(0xFFFFF8F5), onBackground = Color(0xFF211A16), surface = Color(0xFFFFF8F5), onSurface = Color(0xFF211A16),
    surfaceVariant = Color(0xFFF3DFD3), onSurfaceVariant = Color(0xFF52443B), error = Color(0xFFBA1A1A), onError = Color(0xFFFFFFFF),
    outline = Color(0xFF6E5C50),
)
private val EmberDark = darkColorScheme(
    primary = Color(0xFFFFB783), onPrimary = Color(0xFF4C2600), primaryContainer = Color(0xFF6F3800), onPrimaryContainer = Color(0xFFFFDCC7),
    secondary = Color(0xFFE1BFA0), onSecondary = Color(0xFF3E2E1F), secondaryContainer = Color(0xFF574430), onSecondaryContainer = Color(0xFFFBE0C2),
    background = Color(0xFF1A1210), onBackground = Color(0xFFF0E0D9), surface = Color(0xFF1A1210), onSurface = Color(0xFFF0E0D9),
    surfaceVariant = Color(0xFF52443B), onSurfaceVariant = Color(0xFFD6C2B6), error = Color(0xFFF2B8B5), onError = Color(0xFF3A0C0A),
    outline = Color(0xFFB4A198),
)

/**
 * Slate light reuses Ocean light's surfaceVariant, onSurfaceVariant and outline values, and Slate
 * dark reuses Ocean dark's, so those three slots look identical between the two presets.
 */
private val SlateLight = lightColorScheme(
    primary = Color(0xFF3D5A72), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFFD3E4F8), onPrimaryContainer = Color(0xFF001E2D),
    secondary = Color(0xFF5B616E), onSecondary = Color(0xFFFFFFFF), secondaryContainer = Color(0xFFDFE5F5), onSecondaryContainer = Color(0xFF181D28),
    background = Color(0xFFF8F9FC), onBackground = Color(0xFF191C20), surface = Color(0xFFF8F9FC), onSurface = Color(0xFF191C20),
    surfaceVariant = Color(0xFFDFE2EB), onSurfaceVariant = Color(0xFF43474E), error = Color(0xFFBA1A1A), onError = Color(0xFFFFFFFF),
    outline = Color(0xFF5C6069),
)
private val SlateDark = darkColorScheme(
    primary = Color(0xFFAAC8E2), onPrimary = Color(0xFF0B3349), primaryContainer = Color(0xFF244A63), onPrimaryContainer = Color(0xFFD3E4F8),
    secondary = Color(0xFFC3C9D9), onSecondary = Color(0xFF2D323E), secondaryContainer = Color(0xFF444955), onSecondaryContainer = Color(0xFFDFE5F5),
    background = Color(0xFF111419), onBackground = Color(0xFFE1E2E9), surface = Color(0xFF111419), onSurface = Color(0xFFE1E2E9),
    surfaceVariant = Color(0xFF43474E), onSurfaceVariant = Color(0xFFC3C6CF), error = Color(0xFFF2B8B5), onError = Color(0xFF3A0C0A),
    outline = Color(0xFFA3A7AF),
)

/**
 * Order matters here. The first entry is the fallback in themePresetById, and PosTheme's default
 * presetId also names it, so moving another preset to the front changes what a null or unknown id
 * shows. The name is the display name and is never matched against.
 */
val ThemePresets = listOf(
    ThemePreset(id = THEME_PRESET_MIDNIGHT, name = "Expeditor", light = MidnightLight, dark = MidnightDark),
    ThemePreset(id = THEME_PRESET_DEFAULT, name = "Default", light = DefaultLight, dark = DefaultDark),
    ThemePreset(id = THEME_PRESET_OCEAN, name = "Ocean", light = OceanLight, dark = OceanDark),
    ThemePreset(id = THEME_PRESET_FOREST, name = "Forest", light = ForestLight, dark = ForestDark),
    ThemePreset(id = THEME_PRESET_EMBER, name = "Ember", light = EmberLight, dark = EmberDark),
    ThemePreset(id = THEME_PRESET_SLATE, name = "Slate", light = SlateLight, dark = SlateDark),
)

/**
 * A linear scan that returns the first preset whose id equals the argument, with "cobalt" also
 * accepted for the Midnight entry. A null or unknown id matches nothing and yields
 * ThemePresets.first(). For example, "forest" gives the Forest preset, while "neon" and null both
 * give Midnight.
 */
fun themePresetById(id: String?): ThemePreset =
    ThemePresets.firstOrNull { it.id == id || (id == "cobalt" && it.id == THEME_PRESET_MIDNIGHT) }
        ?: ThemePresets.first()

// Default corner radii for each Material shape bucket.
val AppShapes = androidx.compose.material3.Shapes(
    extraSmall = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
    small = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
    medium = androidx.compose.foundation.shape.RoundedCornerShape(PosRadius.button),
    large = androidx.compose.foundation.shape.RoundedCornerShape(PosRadius.card),
    extraLarge = androidx.compose.foundation.shape.RoundedCornerShape(22.dp),
)

// Type scale: every bucket gets an explicit size, weight and line height plus the
// OpenType "tabular figures" feature so digits stay aligned everywhere.
private val AppTypography: Typography
    @Composable get() = androidx.compose.material3.MaterialTheme.typography.run {
        // The feature tag goes through fontFeatureSettings, which takes CSS font-feature-settings
        // syntax. All fifteen styles share it.
        val tnum = "tnum"
        copy(
            displayLarge = TextStyle(fontWeight = FontWeight.Bold, fontFeatureSettings = tnum, lineHeight = 64.sp, fontSize = 56.sp),
            displayMedium = TextStyle(fontWeight = FontWeight.Bold, fontFeatureSettings = tnum, lineHeight = 52.sp, fontSize = 44.sp),
            displaySmall = TextStyle(fontWeight = FontWeight.Bold, fontFeatureSettings = tnum, lineHeight = 44.sp, fontSize = 36.sp),
            headlineLarge = TextStyle(fontWeight = FontWeight.Bold, fontFeatureSettings = tnum, lineHeight = 40.sp, fontSize = 32.sp),
            headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontFeatureSettings = tnum, lineHeight = 36.sp, fontSize = 28.sp),
            headlineSmall = TextStyle(fontWeight = FontWeight.Bold, fontFeatureSettings = tnum, lineHeight = 32.sp, fontSize = 24.sp),
            titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontFeatureSettings = tnum, lineHeight = 28.sp, fontSize = 22.sp),
            titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontFeatureSettings = tnum, lineHeight = 24.sp, fontSize = 16.sp),
            titleSmall = TextStyle(fontWeight = FontWeight.Medium, fontFeatureSettings = tnum, lineHeight = 20.sp, fontSize = 14.sp),
            bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontFeatureSettings = tnum, lineHeight = 24.sp, fontSize = 16.sp),
            bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontFeatureSettings = tnum, lineHeight = 20.sp, fontSize = 14.sp),
            bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontFeatureSettings = tnum, lineHeight = 16.sp, fontSize = 12.sp),
            labelLarge = TextStyle(fontWeight = FontWeight.Medium, fontFeatureSettings = tnum, lineHeight = 20.sp, fontSize = 14.sp),
            labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontFeatureSettings = tnum, lineHeight = 16.sp, fontSize = 12.sp),
            labelSmall = TextStyle(fontWeight = FontWeight.Medium, fontFeatureSettings = tnum, lineHeight = 16.sp, fontSize = 11.sp),
        )
    }

/**
 * All parameters are nullable strings with defaults, and none is validated. A null or unrecognised
 * value for theme or presetId falls back as described below. designStyle is passed unchanged to
 * PosDesignTokens.from.
 */
@Composable
fun PosTheme(
    theme: String? = THEME_SYSTEM,
    presetId: String? = THEME_PRESET_MIDNIGHT,
    designStyle: String? = "modern",
    content: @Composable () -> Unit,
) {
    // Only the exact strings "dark" and "light" override the device. For example, theme = "Dark"
    // with a capital letter lands in the else branch and follows isSystemInDarkTheme(), which also
    // makes the result change when the device mode changes.
    val dark = when (theme) {
        THEME_DARK -> true
        THEME_LIGHT -> false
        else -> isSystemInDarkTheme()
    }
    // Calling themePresetById here means a null or unknown presetId quietly falls back to the
    // first preset instead of failing.
    val preset = themePresetById(presetId)
    // Each preset carries both variants, so switching mode keeps the same preset and only swaps
    // light for dark.
    val colorScheme = if (dark) preset.dark else preset.light
    // The design style only picks the shapes; the colours come from the preset.
    val tokens = PosDesignTokens.from(designStyle)
    // The token shapes map onto the five Material buckets. extraLarge reuses cardShape, so large
    // and extraLarge components get the same corners.
    val shapes = androidx.compose.material3.Shapes(
        extraSmall = tokens.chipShape,
        small = tokens.tileShape,
        medium = tokens.buttonShape,
        large = tokens.cardShape,
        extraLarge = tokens.cardShape,
    )
    // The provider wraps MaterialTheme, so content, and anything MaterialTheme composes around it,
    // can read both LocalPosDesign and the Material theme values. AppTypography is read while
    // MaterialTheme's arguments are evaluated, which means it sees the typography of any theme
    // enclosing PosTheme, or the library default if there is none.
    androidx.compose.runtime.CompositionLocalProvider(LocalPosDesign provides tokens) {
        androidx.compose.material3.MaterialTheme(
            colorScheme = colorScheme,
            shapes = shapes,
            typography = AppTypography,
            content = content,
        )
    }
}
