/*
 * Holds the fixed corner, border, grid-column and spacing values for each visual style as three
 * shared instances, picked by a style id string. Each instance stores every radius twice: as a Dp
 * and as a prebuilt RoundedCornerShape of the same size. When one of the pair changes, the other
 * must change with it, or shapes and raw radii will disagree.
 */
package com.example.restaurantpos.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Per-style geometry tokens: the corner radii, border widths, and grid
 * density of each visual style (Modern / Terminal / Vibrant).
 */
data class PosDesignTokens(
    val style: PosDesignStyle,
    val cardRadius: Dp,
    val buttonRadius: Dp,
    val chipRadius: Dp,
    val tileRadius: Dp,
    val cardShape: RoundedCornerShape,
    val buttonShape: RoundedCornerShape,
    val chipShape: RoundedCornerShape,
    val tileShape: RoundedCornerShape,
    val borderWidth: Dp,
    val itemColumns: Int,
    val showItemHeroImage: Boolean,
    val contentPadding: Dp,
    val itemSpacing: Dp,
) {
    companion object {
        /**
         * The 999.dp chip radius is larger than any chip's half-height, so RoundedCornerShape
         * limits it and chips draw as fully rounded pills.
         */
        val Modern: PosDesignTokens = PosDesignTokens(
            style = PosDesignStyle.MODERN,
            cardRadius = 10.dp,
            buttonRadius = 8.dp,
            chipRadius = 999.dp,
            tileRadius = 8.dp,
            cardShape = RoundedCornerShape(10.dp),
            buttonShape = RoundedCornerShape(8.dp),
            chipShape = RoundedCornerShape(999.dp),
            tileShape = RoundedCornerShape(8.dp),
            borderWidth = 1.25.dp,
            itemColumns = 5,
            showItemHeroImage = true,
            contentPadding = 10.dp,
            itemSpacing = 6.dp,
        )

        /**
         * Terminal uses the same 2.dp corner everywhere, the thickest border, six item columns and
         * no hero image. This makes it the densest grid of the three.
         */
        val Terminal: PosDesignTokens = PosDesignTokens(
            style = PosDesignStyle.TERMINAL,
            cardRadius = 2.dp,
            buttonRadius = 2.dp,
            chipRadius = 2.dp,
            tileRadius = 2.dp,
            cardShape = RoundedCornerShape(2.dp),
            buttonShape = RoundedCornerShape(2.dp),
            chipShape = RoundedCornerShape(2.dp),
            tileShape = RoundedCornerShape(2.dp),
            borderWidth = 1.5.dp,
            itemColumns = 6,
            showItemHeroImage = false,
            contentPadding = 8.dp,
            itemSpacing = 6.dp,
        )

        /**
         * Vibrant has the largest radii and spacing and the fewest columns (four), so its item
         * tiles are the biggest.
         */
        val Vibrant: PosDesignTokens = PosDesignTokens(
            style = PosDesignStyle.VIBRANT,
            cardRadius = 18.dp,
            buttonRadius = 14.dp,
            chipRadius = 999.dp,
            tileRadius = 14.dp,
            cardShape = RoundedCornerShape(18.dp),
            buttonShape = RoundedCornerShape(14.dp),
            chipShape = RoundedCornerShape(999.dp),
            tileShape = RoundedCornerShape(14.dp),
            borderWidth = 1.dp,
            itemColumns = 4,
            showItemHeroImage = true,
            contentPadding = 12.dp,
            itemSpacing = 10.dp,
        )

        /**
         * Compares the raw string against the same literal ids that PosDesignStyle uses, but does
         * not go through that enum. Any other string yields Modern, which matches the MODERN
         * fallback in PosDesignStyle.fromId.
         */
        fun from(styleId: String?): PosDesignTokens = when (styleId) {
            "terminal" -> Terminal
            "vibrant"  -> Vibrant
            else       -> Modern
        }
    }
}
