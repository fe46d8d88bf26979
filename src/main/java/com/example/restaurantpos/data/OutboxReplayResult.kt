/*
 * Carries the result of replaying one outbox entry as flat fields: whether it was applied,
 * duplicated or conflicted, plus reroute details, an order id, a row count and a message. toJson
 * and fromJson use the same keys, so a result survives a round trip through JSON.
 */
package com.example.restaurantpos.data

/**
 * Outcome of replaying one outbox entry.
 */
data class OutboxReplayResult(
    val applied: Boolean = true,
    val duplicate: Boolean = false,
    val conflict: Boolean = false,
    val conflictReason: String = "",
    val originalTable: String = "",
    val reroutedOrderId: String = "",
    val reroutedTo: String = "",
    val orderId: String = "",
    val rows: Int = 0,
    val message: String = ""
) {
    /**
     * Each property is written under a key identical to its name, which is what fromJson looks up.
     */
    fun toJson(): org.json.JSONObject = org.json.JSONObject().apply {
        put("applied", applied)
        put("duplicate", duplicate)
        put("conflict", conflict)
        put("conflictReason", conflictReason)
        put("originalTable", originalTable)
        put("reroutedOrderId", reroutedOrderId)
        put("reroutedTo", reroutedTo)
        put("orderId", orderId)
        put("rows", rows)
        put("message", message)
    }
    companion object {
        /**
         * A null object gives a default result, which counts as applied with no conflict; absent
         * keys fall back to the constructor defaults for booleans and rows.
         */
        fun fromJson(o: org.json.JSONObject?): OutboxReplayResult = if (o == null) OutboxReplayResult()
        else OutboxReplayResult(
            applied = o.optBoolean("applied", true),
            duplicate = o.optBoolean("duplicate", false),
            conflict = o.optBoolean("conflict", false),
            conflictReason = o.optString("conflictReason"),
            originalTable = o.optString("originalTable"),
            reroutedOrderId = o.optString("reroutedOrderId"),
            reroutedTo = o.optString("reroutedTo"),
            orderId = o.optString("orderId"),
            rows = o.optInt("rows", 0),
            message = o.optString("message")
        )
    }
}
