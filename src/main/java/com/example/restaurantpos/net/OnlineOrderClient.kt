/*
 * Talks to the restaurant's ordering site over HTTP. Every network call opens its connection
 * through open, which sets the x-agent-key header and the timeouts, then reads the reply with
 * readText and disconnects in a finally block. Incoming order JSON passes through parseOrder,
 * which builds the Item list and runs all money fields through reconcileAmounts before creating an
 * Order. toJson writes the same shape back, so parseStored rebuilds a saved order through the same
 * checks. The suspend calls switch to Dispatchers.IO and turn exceptions into an empty list, null,
 * false or an error string instead of throwing.
 */
package com.example.restaurantpos.net

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 取单客户端。所有网络都在 IO 线程里做，失败返回空 / 默认值（取单返回错误信息）。
 * 鉴权统一走 header `x-agent-key`。
 */
object OnlineOrderClient {

    /**
     * One order line. After reconcileAmounts, amount is either the value the server sent, when it
     * matched, or price times qty recomputed from the checked values.
     */
    data class Item(val name: String, val qty: Int, val price: Double, val amount: Double)

    /**
     * pickupAt and paid have defaults, so code that builds an Order by hand may leave them out.
     * The money fields here are always the ones reconcileAmounts returned, never the raw JSON
     * values.
     */
    data class Order(
        val no: String,
        val createdAt: String,
        val customer: String,
        val phone: String,
        val address: String,
        val borough: String,
        val distanceMiles: Double?,
        val etaMinutes: Int?,
        val remark: String,
        val items: List<Item>,
        val subtotal: Double,
        val discount: Double = 0.0,
        val tax: Double,
        val taxRate: Double,
        val tip: Double,
        val deliveryFee: Double,
        val total: Double,
        val payType: String,
        val pickup: Boolean,
        val pickupAt: String = "",
        val paid: Boolean = false,
        val needsManualReview: Boolean
    ) {
        /**
         * Builds short kitchen-style lines; an item with qty 2 named Rice becomes "x2 Rice".
         */
        fun itemLines(): List<String> = items.map { "x${it.qty} ${it.name}" }

        /** 把模型序列化回 parseOrder 同款 JSON 形状。 */
        fun toJson(): JSONObject = JSONObject().apply {
            put("no", no); put("created_at", createdAt)
            put("customer", customer); put("phone", phone)
            put("address", address); put("borough", borough)
            // A null distance or ETA is written as JSON null, so parseOrder's isNull check turns
            // it back into null and not into a number.
            put("distance_miles", distanceMiles ?: JSONObject.NULL)
            put("eta_minutes", etaMinutes ?: JSONObject.NULL)
            put("remark", remark)
            put("items", JSONArray().apply {
                items.forEach {
                    put(JSONObject().apply {
                        put("name", it.name); put("qty", it.qty)
                        put("price", it.price); put("amount", it.amount)
                    })
                }
            })
            // Writes the reconciled amounts and the review flag. parseStored keeps an existing
            // review flag, because reconcileAmounts passes rawNeedsReview through whenever the
            // sums agree.
            put("subtotal", subtotal); put("discount", discount); put("tax", tax); put("tax_rate", taxRate)
            put("tip", tip); put("delivery_fee", deliveryFee); put("total", total)
            put("pay_type", payType); put("pickup", pickup); put("pickup_at", pickupAt)
            put("paid", paid); put("needs_manual_review", needsManualReview)
        }
    }

    /** takePending 的结果：order 为 null 时，看 error 是空（没单）还是有内容（真出错）。 */
    data class Fetched(val order: Order?, val error: String)

    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects: 15 s to connect and 25 s to
     * wait for data.
     */
    private const val TIMEOUT_CONNECT = 15_000
    private const val TIMEOUT_READ = 25_000

    /**
     * 拉报表用的日期区间（设备本地时区）。
     * days=1 → 仅"今天"；days=7 → "今天"起回溯 6 天(7天)；以此类推。
     */
    fun lastDays(days: Int): Pair<String, String> {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val now = System.currentTimeMillis()
        // The start date goes back (days - 1) whole 24-hour spans. For days=7 that is 6 ×
        // 86,400,000 ms, and the end date is now. A days value of 0 or less is clamped to a span
        // of 0, so both dates are today.
        return format.format(Date(now - (days - 1).coerceAtLeast(0) * 86_400_000L)) to format.format(Date(now))
    }

    private fun open(base: String, path: String, key: String, method: String = "GET"): HttpURLConnection {
        val url = URL(base.trimEnd('/') + path)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_CONNECT
            readTimeout = TIMEOUT_READ
            setRequestProperty("x-agent-key", key.trim())
            // POST requests need doOutput before the outputStream can be written. The JSON content
            // type matches the bodies that the POST callers send.
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
    }

    private fun readText(c: HttpURLConnection): String {
        val code = c.responseCode
        // Reading responseCode sends the request. Non-2xx replies keep their body in errorStream,
        // which can be null, and in that case this returns "".
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    }

    /** 还原本地已存的单（和 parseOrder 同款 JSON 形状）。解析失败返回 null。 */
    fun parseStored(json: String): Order? = runCatching { parseOrder(JSONObject(json)) }.getOrNull()

    private data class ReconciledAmounts(
        val items: List<Item>,
        val subtotal: Double,
        val discount: Double,
        val tax: Double,
        val tip: Double,
        val deliveryFee: Double,
        val total: Double,
        val needsManualReview: Boolean
    )

    /**
     * 校验云端金额：有负数、数量/单价异常或加总对不上时，按明细重算并标记人工复核；
     * 否则原样保留云端字段。
     */
    private fun reconcileAmounts(
        rawItems: List<Item>,
        rawSubtotal: Double,
        rawDiscount: Double,
        rawTax: Double,
        rawTip: Double,
        rawDeliveryFee: Double,
        rawTotal: Double,
        rawNeedsReview: Boolean
    ): ReconciledAmounts {
        var review = false
        // A negative discount, tax, tip or delivery fee is replaced by 0.0 and marks the order for
        // review. The same pattern is used for each fee.
        val discount = rawDiscount.takeIf { it >= 0 } ?: run { review = true; 0.0 }
        val tax = rawTax.takeIf { it >= 0 } ?: run { review = true; 0.0 }
        val tip = rawTip.takeIf { it >= 0 } ?: run { review = true; 0.0 }
        val deliveryFee = rawDeliveryFee.takeIf { it >= 0 } ?: run { review = true; 0.0 }
        if (rawSubtotal < 0 || rawTotal < 0) review = true

        val items = ArrayList<Item>(rawItems.size)
        var computedItemSubtotal = 0.0
        for (item in rawItems) {
            // A qty below 1 becomes 1, and a negative price becomes 0.0. Either case sets review,
            // and the line amount is then recomputed from the corrected values.
            val qty = item.qty.takeIf { it >= 1 } ?: run { review = true; 1 }
            val price = item.price.takeIf { it >= 0 } ?: run { review = true; 0.0 }
            val computedAmount = price * qty
            // A stated amount that differs from price × qty by more than one cent, for example
            // 7.05 against 2 × 3.50, forces review. The one-cent tolerance absorbs floating-point
            // rounding.
            if (abs(item.amount - computedAmount) > 0.01) review = true
            computedItemSubtotal += computedAmount
            items.add(Item(item.name, qty, price, computedAmount))
        }
        // A discount larger than the sum of the lines, plus the cent tolerance, is treated as
        // invalid.
        val invalidDiscount = discount > computedItemSubtotal + 0.01
        if (invalidDiscount) review = true
        // Any earlier review reason also counts as a mismatch. This makes sure the recomputed
        // values are used whenever something was clamped.
        val mismatch = abs(rawSubtotal - computedItemSubtotal) > 0.01 || review
        // Example: lines of 7.00, discount 1, tax 0.5, tip 1 and fee 2 give 7 − 1 + 0.5 + 1 + 2 =
        // 9.5. A raw total of 10 would then fail the check below.
        val computedTotal = computedItemSubtotal - discount + tax + tip + deliveryFee
        if (abs(rawTotal - computedTotal) > 0.01 || mismatch) {
            return ReconciledAmounts(
                items = items,
                subtotal = computedItemSubtotal,
                discount = discount,
                tax = tax,
                tip = tip,
                deliveryFee = deliveryFee,
                total = computedTotal,
                needsManualReview = true
            )
        }
        // Everything agreed within a cent, so the server's own figures and review flag are kept
        // unchanged. By this point none of them is negative.
        return ReconciledAmounts(rawItems, rawSubtotal, rawDiscount, rawTax, rawTip, rawDeliveryFee, rawTotal, rawNeedsReview)
    }

    fun parseOrder(o: JSONObject): Order {
        val items = ArrayList<Item>()
        val arr = o.optJSONArray("items")
        if (arr != null) for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // optString gives "" for a missing name. When amount is absent, it defaults to qty ×
            // price read with the same defaults, so a bare {"price":4} becomes qty 1 and amount
            // 4.0. Entries that are not objects are skipped.
            items.add(Item(it.optString("name"), it.optInt("qty", 1), it.optDouble("price", 0.0),
                          it.optDouble("amount", it.optInt("qty", 1) * it.optDouble("price", 0.0))))
        }
        val amounts = reconcileAmounts(
            rawItems = items,
            rawSubtotal = o.optDouble("subtotal", 0.0),
            rawDiscount = o.optDouble("discount", 0.0),
            rawTax = o.optDouble("tax", 0.0),
            rawTip = o.optDouble("tip", 0.0),
            rawDeliveryFee = o.optDouble("delivery_fee", 0.0),
            rawTotal = o.optDouble("total", 0.0),
            rawNeedsReview = o.optBoolean("needs_manual_review", false)
        )
        return Order(
            no = o.optString("no"),
            createdAt = o.optString("created_at"),
            customer = o.optString("customer"),
            phone = o.optString("phone"),
            address = o.optString("address"),
            borough = o.optString("borough"),
            distanceMiles = if (o.isNull("distance_miles")) null else o.optDouble("distance_miles"),
            etaMinutes = if (o.isNull("eta_minutes")) null else o.optInt("eta_minutes"),
            remark = o.optString("remark"),
            items = amounts.items,
            subtotal = amounts.subtotal,
            discount = amounts.discount,
            tax = amounts.tax,
            taxRate = o.optDouble("tax_rate", 0.0),
            tip = amounts.tip,
            deliveryFee = amounts.deliveryFee,
            total = amounts.total,
            payType = o.optString("pay_type"),
            pickup = o.optBoolean("pickup", false),
            pickupAt = o.optString("pickup_at"),
            paid = o.optBoolean("paid", false),
            needsManualReview = amounts.needsManualReview
        )
    }

    /** 取一单。ok 且没单时 order=null、error=""；坏 JSON、ok=false 或连不上时带错误信息。 */
    suspend fun takePending(base: String, key: String): Fetched = withContext(Dispatchers.IO) {
        // Configuration is checked before any connection is attempted, so a blank setting gives a
        // readable error instead of a bad-URL exception.
        if (base.isBlank() || key.isBlank()) return@withContext Fetched(null, "没配站点地址或口令")
        try {
            val c = open(base, "/api/agent/pending", key)
            try {
                val code = c.responseCode
                val txt = readText(c)
                // A body that is not JSON is reported with the HTTP code and its first 120
                // characters, which keeps HTML error pages short.
                val root = runCatching { JSONObject(txt) }.getOrNull()
                    ?: return@withContext Fetched(null, "服务器返回 $code：${txt.take(120)}")
                if (!root.optBoolean("ok")) {
                    val msg = root.optString("error").ifBlank { "服务器拒绝了取单（$code）" }
                    return@withContext Fetched(null, msg)
                }
                // ok with no order object means nothing is waiting, and that is signalled by the
                // empty error string.
                val orderJson = root.optJSONObject("order") ?: return@withContext Fetched(null, "")
                Fetched(parseOrder(orderJson), "")
            } finally { c.disconnect() }
        } catch (e: Exception) {
            // Any exception, including a timeout or a bad URL, becomes an error message. The class
            // name is used when the exception has no message.
            Fetched(null, "连不上网站：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * 上报单据状态；cashCollected != null 时一并上报 cash_collected。
     */
    suspend fun reportStatus(
        base: String,
        key: String,
        no: String,
        status: String,
        error: String = "",
        cashCollected: Double? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val c = open(base, "/api/agent/status", key, "POST")
            try {
                val body = JSONObject().apply {
                    put("id", no)
                    put("status", status)
                    // The error text is cut to 200 characters. The error and cash_collected fields
                    // are left out entirely when not given.
                    if (error.isNotBlank()) put("error", error.take(200))
                    if (cashCollected != null) put("cash_collected", cashCollected)
                }.toString()
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val txt = readText(c)
                // The call succeeds only when the reply parses as JSON with ok true. An unreadable
                // body counts as false.
                runCatching { JSONObject(txt).optBoolean("ok") }.getOrDefault(false)
            } finally { c.disconnect() }
        } catch (e: Exception) { false }
    }

    /** GET /api/agent/orders — 只读，sinceIso 为 null 时不带 since 参数。失败返回空列表。 */
    suspend fun fetchOrders(base: String, key: String, sinceIso: String? = null, limit: Int = 500): List<Order> =
        withContext(Dispatchers.IO) {
            try {
                // The since value is URL-encoded because ISO timestamps contain characters such as
                // + and :.
                val since = if (sinceIso != null)
                    "&since=" + URLEncoder.encode(sinceIso, "UTF-8") else ""
                val c = open(base, "/api/agent/orders?limit=$limit$since", key)
                try {
                    val txt = readText(c)
                    val arr = runCatching { JSONObject(txt) }.getOrNull()?.optJSONArray("orders")
                        ?: return@withContext emptyList()
                    (0 until arr.length()).mapNotNull { parseOrder(arr.optJSONObject(it) ?: return@mapNotNull null) }
                } finally { c.disconnect() }
            } catch (e: Exception) { emptyList() }
        }

    /** GET /api/report/summary?from&to — [fromDate,toDate] 内的营业汇总。失败 null。 */
    suspend fun fetchSummary(base: String, key: String, fromDate: String, toDate: String = fromDate): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                val c = open(base, "/api/report/summary?from=$fromDate&to=$toDate", key)
                // The whole reply object is returned. A body that cannot be parsed gives null in
                // the same way a failed connection does.
                try { runCatching { JSONObject(readText(c)) }.getOrNull() } finally { c.disconnect() }
            } catch (e: Exception) { null }
        }

    /** GET /api/agent/command — 取一条待执行命令；没配站点/口令或失败时返回 null。 */
    suspend fun fetchCommand(base: String, key: String): JSONObject? =
        withContext(Dispatchers.IO) {
            if (base.isBlank() || key.isBlank()) return@withContext null
            try {
                val c = open(base, "/api/agent/command", key)
                try {
                val code = c.responseCode
                // Non-2xx replies return null without their body being read.
                if (code !in 200..299) return@withContext null
                // A body that is not JSON throws here, and the outer catch turns that into null.
                val root = JSONObject(readText(c))
                if (!root.optBoolean("ok")) return@withContext null
                root.optJSONObject("command")
            } finally { c.disconnect() }
        } catch (e: Exception) { null }
    }

    /** POST /api/agent/command — 回报命令的执行状态和结果。 */
    suspend fun ackCommand(base: String, key: String, id: String, status: String, result: String): Boolean =
        withContext(Dispatchers.IO) {
            // A blank command id is rejected before connecting, because the server could not match
            // the acknowledgement to a command.
            if (base.isBlank() || key.isBlank() || id.isBlank()) return@withContext false
            try {
                val c = open(base, "/api/agent/command", key, "POST")
                try {
                val body = JSONObject().apply {
                    put("id", id); put("status", status); put("result", result)
                }.toString()
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                runCatching { JSONObject(readText(c)).optBoolean("ok") }.getOrDefault(false)
            } finally { c.disconnect() }
        } catch (e: Exception) { false }
    }

    /** POST /api/agent/state — 上传状态 JSON。 */
    suspend fun pushState(base: String, key: String, state: JSONObject): Boolean =
        withContext(Dispatchers.IO) {
            if (base.isBlank() || key.isBlank()) return@withContext false
            try {
                val c = open(base, "/api/agent/state", key, "POST")
                try {
                // The state object is sent exactly as given, with no wrapper fields added.
                c.outputStream.use { it.write(state.toString().toByteArray(Charsets.UTF_8)) }
                runCatching { JSONObject(readText(c)).optBoolean("ok") }.getOrDefault(false)
            } finally { c.disconnect() }
        } catch (e: Exception) { false }
    }
}
