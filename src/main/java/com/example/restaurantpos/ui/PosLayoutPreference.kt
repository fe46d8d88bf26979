/*
 * Defines the layout-mode choices, each with a stable id, a display name and two description
 * strings, and restores a choice from its stored id.
 */
package com.example.restaurantpos.ui

/**
 * Layout mode preference:
 * - AUTO: decide by screen aspect ratio and size.
 * - COMPACT: force compact phone mode.
 * - TABLET: force wide tablet mode.
 */
enum class PosLayoutPreference(
    val id: String,
    val displayName: String,
    val descZh: String,
    val descEn: String,
) {
    AUTO(
        "auto",
        "Auto (Aspect Ratio)",
        "根据屏幕宽高比与尺寸自动切换",
        "Auto-switches by screen aspect ratio & size"
    ),
    COMPACT(
        "compact",
        "Compact Phone",
        "手机竖屏紧凑模式（底部导航 + 底部账单抽屉）",
        "Compact phone view with bottom bar & cart sheet"
    ),
    TABLET(
        "tablet",
        "Wide Tablet POS",
        "宽屏平板收银台（侧边栏 + 常驻右侧账单栏）",
        "Wide-screen POS with navigation rail & side cart"
    );

    companion object {
        /**
         * Ids must match exactly. Any unrecognized id falls back to AUTO, so a stale or misspelled
         * stored value returns to automatic layout selection.
         */
        fun fromId(id: String): PosLayoutPreference = entries.firstOrNull { it.id == id } ?: AUTO
    }
}
