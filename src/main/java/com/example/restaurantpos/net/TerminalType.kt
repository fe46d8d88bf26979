/*
 * Lists the supported payment terminal kinds, each with a stored id, display title and default
 * port, and maps a saved id string back to its entry.
 */
package com.example.restaurantpos.net

/**
 * 餐廳點餐端支援的付款終端機類型。
 */
enum class TerminalType(val id: String, val title: String, val defaultPort: Int) {
    PAX_POSLINK("PAX_POSLINK", "Pax POSLink (LAN HTTP)", 10009),
    DEJAVOO("DEJAVOO", "Dejavoo SPIn (LAN HTTP)", 10009),
    SIMULATOR("SIMULATOR", "Virtual Terminal Simulator (模拟器)", 0);

    companion object {
        // 不分大小寫比對 id，找不到時預設為 PAX_POSLINK
        fun fromId(id: String): TerminalType = values().firstOrNull { it.id.equals(id, ignoreCase = true) } ?: PAX_POSLINK
    }
}
