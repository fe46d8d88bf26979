/*
 * Defines the three visual styles, each with a stable string id, a display name and two
 * description strings. fromId turns a stored id back into a style.
 */
package com.example.restaurantpos.ui

/**
 * Visual design style variants for the Restaurant POS: Modern / Terminal / Vibrant.
 */
enum class PosDesignStyle(
    val id: String,
    val displayName: String,
    val descZh: String,
    val descEn: String,
) {
    MODERN(
        "modern", "Modern Bento", "现代卡片 · 优雅灵动",
        "Clean bento cards & airy balance"
    ),
    TERMINAL(
        "terminal", "Tactical POS", "硬朗工控 · 极速高密",
        "High-density tactical & instant response"
    ),
    VIBRANT(
        "vibrant", "Visual Dining", "活力美馔 · 大图沉浸",
        "Warm organic shapes & appetizing visuals"
    );

    companion object {
        fun fromId(id: String): PosDesignStyle {
            // Ids must match exactly, so case matters. Any unrecognized id falls back to MODERN
            // instead of failing: for example, "Terminal" yields MODERN.
            return entries.firstOrNull { it.id == id } ?: MODERN
        }
    }
}
