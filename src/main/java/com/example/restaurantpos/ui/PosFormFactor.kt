/*
 * Two concrete layout forms: a compact phone layout and a wide tablet layout.
 */
package com.example.restaurantpos.ui

enum class PosFormFactor { COMPACT_PHONE, WIDE_TABLET }
