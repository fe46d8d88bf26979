/*
 * Holds a restaurant POS's merchant-adjustable settings as one immutable value, with a default on
 * every field, plus the rules that turn raw values into usable ones. Settings arrive as a JSON
 * string through fromJson, which fills missing keys with the constructor's defaults and always
 * finishes with sanitized(), so callers receive clamped, truncated and whitelisted values. toJson
 * writes them back under the same keys, so a save followed by a load round-trips. sanitized()
 * returns a new copy and leaves the receiver untouched, so a value edited with copy() is not
 * clamped until sanitized() runs on it again. The stock and discount helpers read only these
 * fields and the item or role they are given.
 */
package com.example.restaurantpos.data

import org.json.JSONArray
import org.json.JSONObject

// ════════════════════════════════════════════════════════════
// 商家可调配置
// ════════════════════════════════════════════════════════════
data class PosSettings(
    /** 税率，例 0.08875 = 8.875% */
    val taxRate: Double = 0.08875,
    /** 满 N 位顾客自动加收的小费比例，例 0.18 = 18% */
    val autoGratuityPct: Double = 0.18,
    /** 触发自动小费的人数阈值 */
    val autoGratuityMinGuests: Int = 6,
    /** 推荐给顾客的小费比例 */
    val suggestedTips: List<Double> = listOf(0.15, 0.18, 0.20),

    // 票据页眉/页脚
    val companyName: String = "",
    val companyAddress: String = "",   // 街道地址
    val companyAddress2: String = "",  // 城市/邮编
    val companyPhone: String = "",
    /** 附加字段：USCC/CID/EIN/税号 等任意一行，例 "USCC 12345678" */
    val companyExtra: String = "",
    /** 店铺通知 */
    val shopNotice: String = "",
    val footerLines: List<String> = listOf("Thank you!"),

    /** 顾客可选的支付方式 */
    val paymentMethods: List<String> = listOf("Cash", "Credit Card"),

    /** 热敏小票纸宽（mm），范围 58–80 */
    val paperWidthMm: Int = 58,

    /** 已选打印机（蓝牙连接 key 或无线打印机 id） */
    val selectedPrinter: String = "",

    /** 打印模式，默认 escpos */
    val printerLanguage: String = "escpos",

    /** 外观模式：system=跟随系统 / light / dark */
    val themeMode: String = "system",

    /** 视觉主题名，默认 midnight */
    val themePreset: String = "midnight",

    /** 设计风格，默认 modern */
    val designStyle: String = "modern",

    val barcodeScannerEnabled: Boolean = false,

    // ── 主机模式（多设备） ──
    /** 主机模式开关 */
    val hostModeEnabled: Boolean = false,
    /** 主机模式接入密码 */
    val hostModePin: String = "",
    /** 主机模式终端号 */
    val hostTerm: Long = 0L,
    /** 主机模式 PIN 配对后下发的 API token */
    val hostAuthToken: String = "",
    /** 已签发的配对令牌 */
    val hostPairedTokens: List<String> = emptyList(),
    /** 客机令牌 */
    val hostDeviceToken: String = "",
    /** 平板号 */
    val tabletNo: String = "",
    /** 打印机号 */
    val printerNo: String = "",

    // ── 门店网站 ──
    val siteUrl: String = "",
    val sitePublishKey: String = "",
    /** 改动菜单后自动发布到门店网站 */
    val autoPublishMenu: Boolean = false,
    /** 接收门店网站线上单 */
    val onlineOrdersEnabled: Boolean = false,

    /** 空闲自动登出分钟数 */
    val idleLogoutMinutes: Int = 5,
    /** 界面语言：auto / zh / en */
    val uiLanguage: String = "auto",

    /** 档口打印机组 */
    val kitchenStations: List<KitchenPrinterStation> = emptyList(),

    /** 菜品分类 → 档口 id（station.id）的路由表 */
    val categoryPrinters: Map<String, String> = emptyMap(),

    // ── 顾客积分 ──
    val loyaltyEnabled: Boolean = false,
    /** 每消费 $1 获得的积分 */
    val loyaltyPointsPerDollar: Double = 1.0,
    /** 兑换门槛：多少积分 */
    val loyaltyRedeemPoints: Int = 100,
    /** 一次兑换折抵多少美元 */
    val loyaltyRedeemDiscount: Double = 5.0,

    // ── 副屏顾客展示（可选功能） ──
    val customerDisplayEnabled: Boolean = false,
    /** 待机欢迎文字 */
    val customerDisplayWelcomeText: String = "Welcome! 欢迎光临",
    /** 是否在副屏显示小费选项 */
    val customerDisplayShowTips: Boolean = true,

    // ── 刷卡终端（可选功能） ──
    val paymentTerminalEnabled: Boolean = false,
    /** 终端类型: PAX_POSLINK / DEJAVOO / SIMULATOR */
    val paymentTerminalType: String = "PAX_POSLINK",
    val paymentTerminalIp: String = "192.168.1.100",
    val paymentTerminalPort: Int = 10009,
    val paymentTerminalTimeoutSec: Int = 60,
    val paymentTerminalAuthKey: String = "",
    val paymentTerminalRegisterId: String = "",
    val waiterMaxDiscountPct: Double = 10.0,
    val cashierMaxDiscountPct: Double = 20.0,
    val managerMaxDiscountPct: Double = 50.0,

    /** Fallback minimum-stock threshold used when an item has no custom lowStock value. 0 = no default alerts. */
    val defaultLowStockThreshold: Int = 5,

    /** Master switch for low-stock alerts. */
    val inventoryAlertsEnabled: Boolean = true,

    /** POS layout mode, default "auto". */
    val layoutMode: String = "auto",

    val seatOrderingEnabled: Boolean = false,

    val coursePacingEnabled: Boolean = false
) {
    /** Resolve the effective low-stock threshold for a specific item.
     *  item.lowStock > 0 → use it (per-item override).
     *  Otherwise → this store's defaultLowStockThreshold, or 0 when inventory alerts are disabled. */
    fun effectiveLowStockThreshold(item: MenuItem): Int {
        // A per-item override wins even when inventoryAlertsEnabled is false: lowStock 3 returns 3
        // either way. isItemLowStock checks the switch before this value, so the override on its
        // own never raises an alert.
        if (item.lowStock > 0) return item.lowStock
        // With no override, alerts on and a default of 5 give 5, while alerts off give 0.
        // isItemLowStock treats 0 as no threshold at all. With threshold 5, stock 4 counts as low.
        // Stock 0 is excluded by the 1.. range and left to isItemOutOfStock, and a negative stock
        // never counts.
        return if (inventoryAlertsEnabled) defaultLowStockThreshold else 0
    }

    /** True when alerts are enabled and stock is tracked and nonzero but at or below the effective threshold. */
    fun isItemLowStock(item: MenuItem): Boolean =
        inventoryAlertsEnabled && item.stock >= 0 && item.stock in 1..effectiveLowStockThreshold(item)
            && effectiveLowStockThreshold(item) > 0

    /** True when stock is exactly 0. */
    fun isItemOutOfStock(item: MenuItem): Boolean = item.stock == 0

    /** 根据角色返回允许的最大折扣百分比（0-100）。OWNER 固定 100，其余角色用各自的上限。 */
    fun maxDiscountForRole(role: Role): Double = when (role) {
        // OWNER ignores all three configured caps and always gets 100. This when is an expression
        // with no else branch, so it compiles only while it covers every Role value; a new role
        // needs its own branch here.
        Role.OWNER -> 100.0
        // The remaining caps come from fields that sanitized() clamps to 0–100, so after
        // sanitizing, a stored manager cap of 150 is returned as 100.
        Role.MANAGER -> managerMaxDiscountPct
        Role.CASHIER -> cashierMaxDiscountPct
        Role.WAITER -> waiterMaxDiscountPct
    }

    /** 钳制到合法范围 */
    fun sanitized(): PosSettings {
        // There is only a lower bound: -3 becomes 0, and any large guest count is kept as is.
        val safeAutoGratuityMinGuests = autoGratuityMinGuests.coerceAtLeast(0)
        // copy keeps every field not named below unchanged; siteUrl, sitePublishKey, uiLanguage
        // and the Boolean switches pass through untouched. Numbers are clamped: a taxRate of 0.5
        // becomes 0.30, each tip is clamped to 0–0.50 so [0.6] becomes [0.5], and an empty tip
        // list is replaced by the three defaults. Text lists are cut first and then stripped of
        // blank entries, and the default list comes back if nothing remains. Enumerated strings
        // that are not in their allowed set fall back to their defaults.
        return copy(
            taxRate = taxRate.coerceIn(0.0, 0.30),
            autoGratuityPct = autoGratuityPct.coerceIn(0.0, 0.30),
            autoGratuityMinGuests = safeAutoGratuityMinGuests,
            suggestedTips = suggestedTips.map { it.coerceIn(0.0, 0.50) }.ifEmpty { listOf(0.15, 0.18, 0.20) },
            companyName = companyName.take(80),
            companyAddress = companyAddress.take(120),
            companyAddress2 = companyAddress2.take(120),
            companyPhone = companyPhone.take(40),
            companyExtra = companyExtra.take(120),
            shopNotice = shopNotice.take(600),
            footerLines = footerLines.map { it.take(120) }.filter { it.isNotBlank() }.ifEmpty { listOf("Thank you!") },
            paymentMethods = paymentMethods.map { it.take(40) }.filter { it.isNotBlank() }.ifEmpty { listOf("Cash", "Credit Card") },
            paperWidthMm = paperWidthMm.coerceIn(58, 80),
            selectedPrinter = selectedPrinter.take(200),
            printerLanguage = if (printerLanguage in PRINTER_LANGUAGE_IDS) printerLanguage else "escpos",
            themeMode = if (themeMode in setOf("system", "light", "dark")) themeMode else "system",
            themePreset = themePreset.trim().take(40).ifBlank { "midnight" },
            designStyle = if (designStyle in UI_DESIGN_STYLES) designStyle else "modern",
            hostModePin = hostModePin.trim().take(20),
            hostTerm = hostTerm.coerceAtLeast(0L),
            hostAuthToken = hostAuthToken.trim().take(128),
            hostPairedTokens = hostPairedTokens.map { it.trim().take(128) }.filter { it.isNotBlank() },
            hostDeviceToken = hostDeviceToken.trim().take(128),
            tabletNo = sanitizeMachineNo(tabletNo),
            printerNo = sanitizeMachineNo(printerNo),
            idleLogoutMinutes = if (idleLogoutMinutes in AUTO_LOGOUT_MINUTES) idleLogoutMinutes else 5,
            kitchenStations = kitchenStations.map {
                // Each station is normalised on its own. The filter below then drops any station
                // whose trimmed id or name is blank, so a name of "  " becomes "" and that station
                // disappears. enabled is kept as is.
                it.copy(
                    id = it.id.trim().take(64),
                    name = it.name.trim().take(40),
                    printerKey = it.printerKey.trim().take(200),
                    paperWidthMm = it.paperWidthMm.coerceIn(58, 80),
                    printerLanguage = if (it.printerLanguage in PRINTER_LANGUAGE_IDS) it.printerLanguage else "escpos"
                )
            }.filter { it.id.isNotBlank() && it.name.isNotBlank() },
            categoryPrinters = categoryPrinters.mapNotNull { (k, v) ->
                val key = k.trim().take(60)
                // Station ids are trimmed and cut to 64 characters, the same limit applied to
                // kitchenStations ids above. A route to an over-long id therefore still equals the
                // station id after both are truncated the same way.
                val stationId = v.trim().take(64)
                // Entries with a blank key or value are dropped. Keys that become equal after
                // trimming collapse in toMap, and the later pair wins. For example, " Drinks" and
                // "Drinks" leave a single "Drinks" route.
                if (key.isBlank() || stationId.isBlank()) null else key to stationId
            }.toMap(),
            loyaltyPointsPerDollar = loyaltyPointsPerDollar.coerceIn(0.1, 100.0),
            loyaltyRedeemPoints = loyaltyRedeemPoints.coerceIn(1, 100000),
            loyaltyRedeemDiscount = loyaltyRedeemDiscount.coerceIn(0.01, 1000.0),
            customerDisplayWelcomeText = customerDisplayWelcomeText.take(120).ifBlank { "Welcome! 欢迎光临" },
            paymentTerminalType = paymentTerminalType.takeIf { it in setOf("PAX_POSLINK", "DEJAVOO", "SIMULATOR") } ?: "PAX_POSLINK",
            paymentTerminalIp = paymentTerminalIp.trim().take(60),
            paymentTerminalPort = paymentTerminalPort.coerceIn(1, 65535),
            paymentTerminalTimeoutSec = paymentTerminalTimeoutSec.coerceIn(10, 300),
            paymentTerminalAuthKey = paymentTerminalAuthKey.trim().take(100),
            paymentTerminalRegisterId = paymentTerminalRegisterId.trim().take(100),
            waiterMaxDiscountPct = waiterMaxDiscountPct.coerceIn(0.0, 100.0),
            cashierMaxDiscountPct = cashierMaxDiscountPct.coerceIn(0.0, 100.0),
            managerMaxDiscountPct = managerMaxDiscountPct.coerceIn(0.0, 100.0),
            defaultLowStockThreshold = defaultLowStockThreshold.coerceIn(0, 9999),
            layoutMode = if (layoutMode in LAYOUT_MODES) layoutMode else "auto"
        )
    }

    // Serialises every field into one JSON object string under the keys fromJson reads. It writes
    // the current values without calling sanitized(); clamping happens again when the string is
    // loaded.
    fun toJson(): String = JSONObject().apply {
        put("taxRate", taxRate)
        put("autoGratuityPct", autoGratuityPct)
        put("autoGratuityMinGuests", autoGratuityMinGuests)
        // Lists become JSON arrays of plain numbers or strings in the same order, which fromJson
        // reads back by index.
        put("suggestedTips", JSONArray(suggestedTips))
        put("companyName", companyName)
        put("companyAddress", companyAddress)
        put("companyAddress2", companyAddress2)
        put("companyPhone", companyPhone)
        put("companyExtra", companyExtra)
        put("shopNotice", shopNotice)
        put("footerLines", JSONArray(footerLines))
        put("paymentMethods", JSONArray(paymentMethods))
        put("paperWidthMm", paperWidthMm)
        put("selectedPrinter", selectedPrinter)
        put("printerLanguage", printerLanguage)
        put("themeMode", themeMode)
        put("themePreset", themePreset)
        put("designStyle", designStyle)
        put("barcodeScannerEnabled", barcodeScannerEnabled)
        put("hostModeEnabled", hostModeEnabled)
        put("hostModePin", hostModePin)
        put("tabletNo", tabletNo)
        put("printerNo", printerNo)
        put("hostTerm", hostTerm)
        put("hostAuthToken", hostAuthToken)
        // Paired tokens are stored as a string array. On load, blank entries are filtered out both
        // in fromJson and again in sanitized().
        put("hostPairedTokens", JSONArray(hostPairedTokens))
        put("hostDeviceToken", hostDeviceToken)
        put("siteUrl", siteUrl)
        put("sitePublishKey", sitePublishKey)
        put("autoPublishMenu", autoPublishMenu)
        put("onlineOrdersEnabled", onlineOrdersEnabled)
        put("idleLogoutMinutes", idleLogoutMinutes)
        put("uiLanguage", uiLanguage)
        // Stations become an array of objects carrying all six fields, including enabled, in list
        // order. fromJson rebuilds KitchenPrinterStation from exactly these keys.
        put("kitchenStations", JSONArray().apply {
            kitchenStations.forEach { st ->
                put(JSONObject().apply {
                    put("id", st.id); put("name", st.name); put("printerKey", st.printerKey)
                    put("paperWidthMm", st.paperWidthMm); put("printerLanguage", st.printerLanguage)
                    put("enabled", st.enabled)
                })
            }
        })
        // Routes become a nested object keyed by category name, with the station id as each value.
        // Because JSON object keys are unique, the map's one-value-per-key shape survives the
        // round trip.
        put("categoryPrinters", JSONObject().apply {
            categoryPrinters.forEach { (cat, sid) -> put(cat, sid) }
        })
        put("loyaltyEnabled", loyaltyEnabled)
        put("loyaltyPointsPerDollar", loyaltyPointsPerDollar)
        put("loyaltyRedeemPoints", loyaltyRedeemPoints)
        put("loyaltyRedeemDiscount", loyaltyRedeemDiscount)
        put("customerDisplayEnabled", customerDisplayEnabled)
        put("customerDisplayWelcomeText", customerDisplayWelcomeText)
        put("customerDisplayShowTips", customerDisplayShowTips)
        put("paymentTerminalEnabled", paymentTerminalEnabled)
        put("paymentTerminalType", paymentTerminalType)
        put("paymentTerminalIp", paymentTerminalIp)
        put("paymentTerminalPort", paymentTerminalPort)
        put("paymentTerminalTimeoutSec", paymentTerminalTimeoutSec)
        put("paymentTerminalAuthKey", paymentTerminalAuthKey)
        put("paymentTerminalRegisterId", paymentTerminalRegisterId)
        put("waiterMaxDiscountPct", waiterMaxDiscountPct)
        put("cashierMaxDiscountPct", cashierMaxDiscountPct)
        put("managerMaxDiscountPct", managerMaxDiscountPct)
        put("defaultLowStockThreshold", defaultLowStockThreshold)
        put("inventoryAlertsEnabled", inventoryAlertsEnabled)
        put("layoutMode", layoutMode)
        put("seatOrderingEnabled", seatOrderingEnabled)
        put("coursePacingEnabled", coursePacingEnabled)
    }.toString()

    // Holds the loader, so settings can be built from stored text without an existing instance.
    companion object {
        // Never throws to the caller. Null or blank text, and any exception while parsing, both
        // produce default settings.
        fun fromJson(text: String?): PosSettings {
            // Defaults also pass through sanitized(), so both exit paths return values of the same
            // clamped form.
            if (text.isNullOrBlank()) return PosSettings().sanitized()
            return try {
                val j = JSONObject(text)
                // A missing array gives the three default tips. A present array keeps its length,
                // and any entry that cannot be read as a number becomes 0.18. An empty array is
                // later replaced with the defaults by sanitized().
                val tipsArr = j.optJSONArray("suggestedTips")
                val tips = if (tipsArr != null) {
                    (0 until tipsArr.length()).map { tipsArr.optDouble(it, 0.18) }
                } else listOf(0.15, 0.18, 0.20)
                // Read separately from the constructor call; sanitized() later raises a negative
                // value to 0.
                val autoGratuityMinGuests = j.optInt("autoGratuityMinGuests", 6)
                // Missing entries are read as "" and later removed by sanitized(). An array
                // containing only blank strings therefore ends as the default footer.
                val footerArr = j.optJSONArray("footerLines")
                val footerLines = if (footerArr != null) {
                    (0 until footerArr.length()).map { footerArr.optString(it, "") }
                } else listOf("Thank you!")
                // Follows the same pattern as the footer. A missing key gives Cash and Credit
                // Card, and an all-blank array falls back to the same pair after sanitizing.
                val payArr = j.optJSONArray("paymentMethods")
                val payments = if (payArr != null) {
                    (0 until payArr.length()).map { payArr.optString(it, "") }
                } else listOf("Cash", "Credit Card")
                // Every key that is missing falls back to the same default the constructor
                // declares. Several enumerated fields are validated here and again in sanitized().
                // uiLanguage is checked only here, so an unsupported stored value becomes "auto"
                // on load.
                PosSettings(
                    taxRate = j.optDouble("taxRate", 0.08875),
                    autoGratuityPct = j.optDouble("autoGratuityPct", 0.18),
                    autoGratuityMinGuests = autoGratuityMinGuests,
                    suggestedTips = tips,
                    companyName = j.optString("companyName", ""),
                    companyAddress = j.optString("companyAddress", ""),
                    companyAddress2 = j.optString("companyAddress2", ""),
                    companyPhone = j.optString("companyPhone", ""),
                    companyExtra = j.optString("companyExtra", ""),
                    shopNotice = j.optString("shopNotice", ""),
                    footerLines = footerLines,
                    paymentMethods = payments,
                    paperWidthMm = j.optInt("paperWidthMm", 58).coerceIn(58, 80),
                    selectedPrinter = j.optString("selectedPrinter", ""),
                    printerLanguage = j.optString("printerLanguage", "escpos").let { if (it in PRINTER_LANGUAGE_IDS) it else "escpos" },
                    themeMode = j.optString("themeMode", "system").let { if (it in setOf("system", "light", "dark")) it else "system" },
                    themePreset = j.optString("themePreset", "midnight").ifBlank { "midnight" },
                    designStyle = j.optString("designStyle", "modern").let { if (it in UI_DESIGN_STYLES) it else "modern" },
                    barcodeScannerEnabled = j.optBoolean("barcodeScannerEnabled", false),
                    hostModeEnabled = j.optBoolean("hostModeEnabled", false),
                    hostModePin = j.optString("hostModePin", ""),
                    hostTerm = j.optLong("hostTerm", 0L),
                    hostAuthToken = j.optString("hostAuthToken", ""),
                    hostPairedTokens = j.optJSONArray("hostPairedTokens")?.let { arr ->
                        (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
                    } ?: emptyList(),
                    hostDeviceToken = j.optString("hostDeviceToken", ""),
                    tabletNo = j.optString("tabletNo", ""),
                    printerNo = j.optString("printerNo", ""),
                    siteUrl = j.optString("siteUrl", ""),
                    sitePublishKey = j.optString("sitePublishKey", ""),
                    autoPublishMenu = j.optBoolean("autoPublishMenu", false),
                    onlineOrdersEnabled = j.optBoolean("onlineOrdersEnabled", false),
                    idleLogoutMinutes = j.optInt("idleLogoutMinutes", 5),
                    uiLanguage = j.optString("uiLanguage", "auto").let { if (it in setOf("auto", "zh", "en")) it else "auto" },
                    kitchenStations = j.optJSONArray("kitchenStations")?.let { arr ->
                        (0 until arr.length()).mapNotNull { i ->
                            val o = arr.optJSONObject(i) ?: return@mapNotNull null
                            // A station with no paperWidthMm defaults to 80, unlike the receipt's
                            // 58; a missing enabled means enabled. Array entries that are not JSON
                            // objects were already skipped by the line above.
                            KitchenPrinterStation(
                                id = o.optString("id", ""), name = o.optString("name", ""),
                                printerKey = o.optString("printerKey", ""),
                                paperWidthMm = o.optInt("paperWidthMm", 80).coerceIn(58, 80),
                                printerLanguage = o.optString("printerLanguage", "escpos").let { if (it in PRINTER_LANGUAGE_IDS) it else "escpos" },
                                enabled = o.optBoolean("enabled", true)
                            )
                        }
                    } ?: emptyList(),
                    categoryPrinters = j.optJSONObject("categoryPrinters")?.let { obj ->
                        obj.keys().asSequence().associateWith { obj.optString(it, "") }
                            .filterValues { it.isNotBlank() }
                    } ?: emptyMap(),
                    loyaltyEnabled = j.optBoolean("loyaltyEnabled", false),
                    loyaltyPointsPerDollar = j.optDouble("loyaltyPointsPerDollar", 1.0),
                    loyaltyRedeemPoints = j.optInt("loyaltyRedeemPoints", 100),
                    loyaltyRedeemDiscount = j.optDouble("loyaltyRedeemDiscount", 5.0),
                    customerDisplayEnabled = j.optBoolean("customerDisplayEnabled", false),
                    customerDisplayWelcomeText = j.optString("customerDisplayWelcomeText", "Welcome! 欢迎光临"),
                    customerDisplayShowTips = j.optBoolean("customerDisplayShowTips", true),
                    paymentTerminalEnabled = j.optBoolean("paymentTerminalEnabled", false),
                    paymentTerminalType = j.optString("paymentTerminalType", "PAX_POSLINK"),
                    paymentTerminalIp = j.optString("paymentTerminalIp", "192.168.1.100"),
                    paymentTerminalPort = j.optInt("paymentTerminalPort", 10009),
                    paymentTerminalTimeoutSec = j.optInt("paymentTerminalTimeoutSec", 60),
                    paymentTerminalAuthKey = j.optString("paymentTerminalAuthKey", ""),
                    paymentTerminalRegisterId = j.optString("paymentTerminalRegisterId", ""),
                    waiterMaxDiscountPct = j.optDouble("waiterMaxDiscountPct", 10.0),
                    cashierMaxDiscountPct = j.optDouble("cashierMaxDiscountPct", 20.0),
                    managerMaxDiscountPct = j.optDouble("managerMaxDiscountPct", 50.0),
                    defaultLowStockThreshold = j.optInt("defaultLowStockThreshold", 5),
                    inventoryAlertsEnabled = j.optBoolean("inventoryAlertsEnabled", true),
                    layoutMode = j.optString("layoutMode", "auto").let { if (it in LAYOUT_MODES) it else "auto" },
                    seatOrderingEnabled = j.optBoolean("seatOrderingEnabled", false),
                    coursePacingEnabled = j.optBoolean("coursePacingEnabled", false)
                ).sanitized()
            } catch (_: Exception) {
                // For example, the text "{" fails inside the JSONObject constructor and lands
                // here. Every stored value is then replaced by the defaults, not just the
                // unreadable ones.
                PosSettings().sanitized()
            }
        }
    }
}
