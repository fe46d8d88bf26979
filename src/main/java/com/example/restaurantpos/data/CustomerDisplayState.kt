/*
 * Models one snapshot of what the customer-facing display shows and converts it to and from
 * org.json objects. toJson writes every money amount as a Long count of cents and writes each
 * optional field only when it is non-null. fromJson reverses this, using key presence to turn
 * absent keys back into nulls and applying the constructor defaults to everything else. A state
 * built by toJson therefore parses back to equal field values, including the original timestamp.
 */
package com.example.restaurantpos.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Amounts are whole cents, so $12.50 is 1250. No relation among subtotal, tax, discounts, tip and
 * total is computed or checked here; each is stored as given. The defaults form an empty WELCOME
 * screen.
 */
data class CustomerDisplayState(
    val mode: CustomerDisplayMode = CustomerDisplayMode.WELCOME,
    val storeName: String = "",
    val welcomeMessage: String = "Welcome! 欢迎光临",
    val notice: String = "",
    val items: List<CustomerDisplayItem> = emptyList(),
    val subtotalCents: Long = 0,
    val taxCents: Long = 0,
    val discountCents: Long = 0,
    val loyaltyDiscountCents: Long = 0,
    val tipCents: Long = 0,
    val totalCents: Long = 0,
    val customerName: String? = null,
    val customerPhoneMasked: String? = null,
    val customerPoints: Int? = null,
    val paymentMethod: String? = null,
    val tenderedCents: Long? = null,
    val changeCents: Long? = null,
    val pointsEarned: Int? = null,
    val pointsRedeemed: Int? = null,
    val newPointsBalance: Int? = null,
    val orderId: String? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Builds a new JSONObject on each call, so changing the result never touches this state.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("mode", mode.name)
            put("storeName", storeName)
            put("welcomeMessage", welcomeMessage)
            put("notice", notice)
            // Items keep list order, and each one is encoded by CustomerDisplayItem.toJson. An
            // empty list still writes an empty array instead of dropping the key.
            put("items", JSONArray().apply { items.forEach { put(it.toJson()) } })
            put("subtotalCents", subtotalCents)
            put("taxCents", taxCents)
            put("discountCents", discountCents)
            put("loyaltyDiscountCents", loyaltyDiscountCents)
            put("tipCents", tipCents)
            put("totalCents", totalCents)
            // Optional fields are only written when present
            customerName?.let { put("customerName", it) }
            customerPhoneMasked?.let { put("customerPhoneMasked", it) }
            customerPoints?.let { put("customerPoints", it) }
            paymentMethod?.let { put("paymentMethod", it) }
            tenderedCents?.let { put("tenderedCents", it) }
            changeCents?.let { put("changeCents", it) }
            pointsEarned?.let { put("pointsEarned", it) }
            pointsRedeemed?.let { put("pointsRedeemed", it) }
            newPointsBalance?.let { put("newPointsBalance", it) }
            orderId?.let { put("orderId", it) }
            // The timestamp is always written, so a parsed copy keeps the sender's time rather
            // than the reader's clock.
            put("timestamp", timestamp)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): CustomerDisplayState {
            // A missing mode key reads as WELCOME, the same result as an unrecognised name.
            val modeStr = json.optString("mode", "WELCOME")
            // Unknown mode names fall back to WELCOME
            val mode = try { CustomerDisplayMode.valueOf(modeStr) } catch (_: Throwable) { CustomerDisplayMode.WELCOME }
            val items = mutableListOf<CustomerDisplayItem>()
            // optJSONArray gives null when the key is missing or holds a non-array, and either
            // case yields an empty item list.
            val arr = json.optJSONArray("items")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped without error; for example, [{...},
                    // 5, {...}] produces two items.
                    val obj = arr.optJSONObject(i) ?: continue
                    items.add(CustomerDisplayItem.fromJson(obj))
                }
            }
            // For optional fields, has() separates an absent key, which becomes null, from a real
            // zero. So customerPoints = 0 round-trips as 0, not null. A missing timestamp falls
            // back to the time of parsing.
            return CustomerDisplayState(
                mode = mode,
                storeName = json.optString("storeName", ""),
                welcomeMessage = json.optString("welcomeMessage", "Welcome! 欢迎光临"),
                notice = json.optString("notice", ""),
                items = items,
                subtotalCents = json.optLong("subtotalCents", 0),
                taxCents = json.optLong("taxCents", 0),
                discountCents = json.optLong("discountCents", 0),
                loyaltyDiscountCents = json.optLong("loyaltyDiscountCents", 0),
                tipCents = json.optLong("tipCents", 0),
                totalCents = json.optLong("totalCents", 0),
                customerName = if (json.has("customerName")) json.optString("customerName") else null,
                customerPhoneMasked = if (json.has("customerPhoneMasked")) json.optString("customerPhoneMasked") else null,
                customerPoints = if (json.has("customerPoints")) json.optInt("customerPoints") else null,
                paymentMethod = if (json.has("paymentMethod")) json.optString("paymentMethod") else null,
                tenderedCents = if (json.has("tenderedCents")) json.optLong("tenderedCents") else null,
                changeCents = if (json.has("changeCents")) json.optLong("changeCents") else null,
                pointsEarned = if (json.has("pointsEarned")) json.optInt("pointsEarned") else null,
                pointsRedeemed = if (json.has("pointsRedeemed")) json.optInt("pointsRedeemed") else null,
                newPointsBalance = if (json.has("newPointsBalance")) json.optInt("newPointsBalance") else null,
                orderId = if (json.has("orderId")) json.optString("orderId") else null,
                timestamp = json.optLong("timestamp", System.currentTimeMillis())
            )
        }
    }
}
