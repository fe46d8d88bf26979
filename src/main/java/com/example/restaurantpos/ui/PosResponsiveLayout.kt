/*
 * Bundles screen measurements with derived layout choices such as cart pane width and grid column
 * counts, stored as given with no checks between them.
 */
package com.example.restaurantpos.ui

/** Orientation- and form-factor-aware layout. */
data class PosResponsiveLayout(
    val widthDp: Float,
    val heightDp: Float,
    val aspectRatio: Float,
    val aspectRatioBadge: String,
    val isLandscape: Boolean,
    val isWideAspect: Boolean,
    val formFactor: PosFormFactor,
    val preference: PosLayoutPreference,
    val cartPaneWidthDp: Float,
    val recommendedMenuColumns: Int,
    val ticketGridColumns: Int,
) {
    /**
     * Each flag matches exactly one PosFormFactor, so both are false for any other value.
     */
    val isTabletPosLayout: Boolean get() = formFactor == PosFormFactor.WIDE_TABLET
    val isCompactPhoneLayout: Boolean get() = formFactor == PosFormFactor.COMPACT_PHONE
}
