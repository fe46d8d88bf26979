/*
 * Shared design helpers for the POS screens: window-size classification, theme-aware hairline and
 * pay-action colors, framed container boxes, and colors for dietary tags.
 * resolvePosResponsiveLayout turns a window size and a preference string into a form factor, an
 * orders-pane width and grid column counts. LocalPosResponsiveLayout exposes that result,
 * defaulting to a portrait phone. The color helpers read LocalPosDesign and
 * MaterialTheme.colorScheme, so they only work inside a composition. PosSlot and PosCard both draw
 * their border with posHairlineColor and the token border width.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance

import com.example.restaurantpos.data.DietaryTags

import java.util.Locale

/** The active design tokens; falls back to the modern default. */
val LocalPosDesign = staticCompositionLocalOf { PosDesignTokens.Modern }

/** Measured layout facts for the current window; defaults to a 390×844dp portrait phone. */
val LocalPosResponsiveLayout = staticCompositionLocalOf {
  resolvePosResponsiveLayout(widthDp = 390f, heightDp = 844f, preference = "auto")
}

fun resolvePosResponsiveLayout(
  widthDp: Float,
  heightDp: Float,
  preference: String = "auto",
): PosResponsiveLayout {
  // Non-finite or non-positive sizes fall back to the default phone size, so the aspect division
  // below never yields NaN or infinity.
  val w = if (widthDp.isFinite() && widthDp > 0f) widthDp.coerceAtLeast(1f) else 390f
  val h = if (heightDp.isFinite() && heightDp > 0f) heightDp.coerceAtLeast(1f) else 844f
  val aspect = w / h
  // A ratio between 1.15 and 1.20 counts as landscape but not as geometrically wide, which changes
  // the label and compact column choice.
  val landscape = aspect >= 1.15f
  val wideAspect = aspect >= 1.20f
  val preferenceKind = PosLayoutPreference.fromId(preference)
  val formFactor =
    when (preferenceKind) {
      PosLayoutPreference.COMPACT -> PosFormFactor.COMPACT_PHONE
      PosLayoutPreference.TABLET -> PosFormFactor.WIDE_TABLET
      // Examples: 1280×800 has aspect 1.60 and matches the first rule, so it is a tablet. 900×1000
      // has aspect 0.90 and w ≥ 840, so the third rule makes it a tablet. 800×1280 has aspect
      // 0.625 and falls through to phone.
      PosLayoutPreference.AUTO ->
        when {
          wideAspect && w >= 600f && h >= 360f -> PosFormFactor.WIDE_TABLET
          aspect >= 1.5f && w >= 560f && h >= 320f -> PosFormFactor.WIDE_TABLET
          w >= 840f && aspect >= 0.85f -> PosFormFactor.WIDE_TABLET
          else -> PosFormFactor.COMPACT_PHONE
        }
    }
  // Width of the orders pane beside the menu on tablets; compact layouts
  // have no split pane.
  val ordersPaneWidthDp =
    when {
      formFactor == PosFormFactor.COMPACT_PHONE -> 0f
      // Tablet pane width steps down with window width. Below 700dp it is 40% clamped to 256–308,
      // so a 640dp window gives 256 and a 760dp window gives 316.
      w >= 1040f -> 396f
      w >= 860f -> 356f
      w >= 700f -> 316f
      else -> (w * 0.4f).coerceIn(256f, 308f)
    }
  // At least two window-relative columns; tablets grow with the actual pane
  // width after the order column is counted.
  val availableMenuWidth =
    if (formFactor == PosFormFactor.WIDE_TABLET) {
      (w - 80f - ordersPaneWidthDp).coerceAtLeast(240f)
    } else {
      // Compact layouts use the whole window width, because they have no orders pane or side
      // margin to subtract.
      w
    }
  val menuGridColumns =
    when (formFactor) {
      PosFormFactor.COMPACT_PHONE ->
        when {
          // Phones get three menu columns only when both wide enough and landscape; a 600dp
          // portrait phone still gets two.
          w >= 520f && landscape -> 3
          else -> 2
        }
      PosFormFactor.WIDE_TABLET ->
        when {
          // A 1280dp window leaves 1280−80−396=804 for the menu, giving 4 columns; a 1000dp window
          // leaves 1000−80−356=564, giving 3.
          availableMenuWidth >= 680f -> 4
          availableMenuWidth >= 440f -> 3
          else -> 2
        }
    }.coerceAtLeast(1)
  val detailLayoutColumns =
    when (formFactor) {
      PosFormFactor.COMPACT_PHONE -> 1
      PosFormFactor.WIDE_TABLET ->
        when {
          // Detail columns follow the full window width rather than the menu width left after the
          // orders pane.
          w >= 1120f -> 3
          w >= 680f -> 2
          else -> 1
        }
    }.coerceAtLeast(1)
    // Produces text like "1280×800dp · 1.60 (Wide)". Locale.US keeps the decimal separator a dot
    // regardless of device locale.
    @Suppress("SpellCheckingInspection")
    val geometryLabel =
      "${w.toInt()}×${h.toInt()}dp · ${String.format(Locale.US, "%.2f", aspect)} " +
        "(${when {
          wideAspect -> "Wide"
          landscape -> "Landscape"
          else -> "Portrait"
        }})"
  return PosResponsiveLayout(
      widthDp = w,
      heightDp = h,
      aspectRatio = aspect,
      aspectRatioBadge = geometryLabel,
    isLandscape = landscape,
    isWideAspect = wideAspect,
    formFactor = formFactor,
    preference = preferenceKind,
    cartPaneWidthDp = ordersPaneWidthDp,
    recommendedMenuColumns = menuGridColumns,
    ticketGridColumns = detailLayoutColumns,
  )
}

/** Hairline rule that stays subtle on both light and dark surfaces. Palette-invariant. */
@Composable
fun posHairlineColor(): Color {
  return if (LocalPosDesign.current.style == PosDesignStyle.TERMINAL) {
      // Terminal style uses fixed translucent white or black instead of the palette hairlines. A
      // surface luminance below 0.5 is treated as dark.
      if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) Color(0x33FFFFFF)
      else Color(0x33000000)
    } else {
      if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) PosColors.hairlineDark
      else PosColors.hairlineLight
    }
}

/**
 * Alias of posHairlineColor, so both names always give the same color.
 */
@Composable
fun posHairline(): Color = posHairlineColor()

/** Fixed brand gradient for the primary pay action, coral to deep red. */
val PosPayButtonBrush: Brush =
  Brush.verticalGradient(listOf(Color(0xFFFF6A45), Color(0xFFE8482B)))

/** Pay action gradient that follows the theme's primary color. */
@Composable
fun posPayButtonBrush(): Brush =
  Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary, PosColors.primaryDeep))

/** A low-contrast slot on `surfaceVariant`, framed by a hairline border that
 *  adapts to luminance. */
@Composable
fun PosSlot(
  modifier: Modifier = Modifier,
  shape: Shape = PosRadius.tileShape,
  content: @Composable BoxScope.() -> Unit,
) {
  Box(
    modifier =
      modifier
        .background(MaterialTheme.colorScheme.surface.let { MaterialTheme.colorScheme.surfaceVariant }, shape)
        .border(LocalPosDesign.current.borderWidth, posHairlineColor(), shape),
    contentAlignment = Alignment.TopStart,
    content = content,
  )
}

/** A contained surface with a hairline border, so a column of detail reads as
 *  one block rather than loose widgets. */
@Composable
fun PosCard(
  modifier: Modifier = Modifier,
  shape: Shape = PosRadius.cardShape,
  content: @Composable BoxScope.() -> Unit,
) {
  Box(
    modifier =
      modifier
        .background(MaterialTheme.colorScheme.surface, shape)
        .border(LocalPosDesign.current.borderWidth, posHairlineColor(), shape),
    contentAlignment = Alignment.TopStart,
    content = content,
  )
}

/** Outlined back/close button. */
@Composable
fun BackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
  OutlinedButton(onClick = onBack, modifier = modifier) {
    Text("Back")
  }
}

/** Per-theme colors for the diet/allergen cues; unknown tags fall back to the
 *  secondary scheme colors. */
@Composable
fun dietaryTagPalette(tag: String): DietaryTagPalette {
  val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
  // Tags are matched after canonicalLabel normalizes them. Each known tag has separate dark and
  // light triples of colors, passed in constructor order, and the choice between them uses the
  // same 0.5 luminance test as the hairline.
  return when (DietaryTags.canonicalLabel(tag)) {
    "Vegetarian" ->
      if (dark) DietaryTagPalette(Color(0xFF004D40), Color(0xFFB2DFDB), Color(0xFF26A69A))
      else DietaryTagPalette(Color(0xFFE0F2F1), Color(0xFF004D40), Color(0xFF00695C))
    "Vegan" ->
      if (dark) DietaryTagPalette(Color(0xFF1B5E20), Color(0xFFC8E6C9), Color(0xFF66BB6A))
      else DietaryTagPalette(Color(0xFFE8F5E9), Color(0xFF1B5E20), Color(0xFF2E7D32))
    "Gluten-Free" ->
      if (dark) DietaryTagPalette(Color(0xFF6D4C00), Color(0xFFFFECB3), Color(0xFFFFB300))
      else DietaryTagPalette(Color(0xFFFFF8E1), Color(0xFF9C4B00), Color(0xFFE65100))
    "Dairy-Free" ->
      if (dark) DietaryTagPalette(Color(0xFF0D47A1), Color(0xFFBBDEFB), Color(0xFF42A5F5))
      else DietaryTagPalette(Color(0xFFE3F2FD), Color(0xFF0D47A1), Color(0xFF1565C0))
    "Nut-Free" ->
      if (dark) DietaryTagPalette(Color(0xFF7F1D1D), Color(0xFFFFCDD2), Color(0xFFEF5350))
      else DietaryTagPalette(Color(0xFFFBE9E7), Color(0xFFB71C1C), Color(0xFFD84315))
    else ->
      DietaryTagPalette(
        MaterialTheme.colorScheme.secondaryContainer,
        MaterialTheme.colorScheme.onSecondaryContainer,
        MaterialTheme.colorScheme.secondary,
      )
  }
}
