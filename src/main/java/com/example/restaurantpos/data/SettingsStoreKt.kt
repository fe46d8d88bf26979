/*
 * Shared setting constants, allowed-value sets and order-number helpers; buildOrderId formats IDs
 * from a cleaned machine number and a sequence.
 */
@file:JvmName("SettingsStoreKt")

package com.example.restaurantpos.data

import java.util.Locale

const val LAYOUT_MODE_AUTO = "auto"
const val LAYOUT_MODE_COMPACT = "compact"
const val LAYOUT_MODE_TABLET = "tablet"
const val UI_DESIGN_MODERN = "modern"
const val UI_DESIGN_TERMINAL = "terminal"
const val UI_DESIGN_VIBRANT = "vibrant"

/** 自动退出候选值（分钟）。 */
val AUTO_LOGOUT_MINUTES: List<Int> = listOf(0, 1, 5, 15, 30)

/** 支持的小票打印语言包。 */
val PRINTER_LANGUAGE_IDS: Set<String> = setOf("escpos", "escpos_cn", "star", "starline")

/** UI 设计风格：现代 / 终端 / 鲜艳。 */
val UI_DESIGN_STYLES: Set<String> = setOf("modern", "terminal", "vibrant")

/** 版面模式：auto / compact / tablet。 */
val LAYOUT_MODES: Set<String> = setOf("auto", "compact", "tablet")

/** 机器号：去空白、转大写，只保留字母和数字，最多 6 位。 */
fun sanitizeMachineNo(s: String): String =
    s.trim().uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(6)

/** 订单号：ORD-机器号-三位序号；机器号为空时省略该段。 */
fun buildOrderId(tabletNo: String, seq: Int): String {
    val machineNo = sanitizeMachineNo(tabletNo)
    // Sequences below 1 become 1 and are zero-padded to three digits; 1234 stays 1234.
    val number = "%03d".format(seq.coerceAtLeast(1))
    // Example: (" ab-12 ", 7) cleans to AB12 and gives ORD-AB12-007; a blank machine number gives
    // ORD-007.
    return if (machineNo.isEmpty()) "ORD-$number" else "ORD-$machineNo-$number"
}
