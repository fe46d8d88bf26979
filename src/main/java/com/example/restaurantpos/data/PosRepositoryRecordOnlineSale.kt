/*
 * Turns a fetched online order into an unpaid order plus one item row per line, keyed by the order
 * number so a repeat of the same order writes nothing. The order header and its items are inserted
 * in one transaction, so a failure partway through leaves none of them.
 */
package com.example.restaurantpos.data

import android.content.ContentValues

import com.example.restaurantpos.net.OnlineOrderClient

/**
 * Record an online order as an unpaid order (pickup -> "To Go",
 * delivery -> "Delivery") together with its items.
 *
 * If an order with the same number already exists, nothing is written.
 */
suspend fun PosRepository.recordOnlineSale(o: OnlineOrderClient.Order) {
    assertMoneyWritable()
    val exists = db.rawQuery("SELECT 1 FROM orders WHERE id = ?", arrayOf(o.no))
        .use { it.moveToFirst() }
    if (exists) return  // already recorded

    db.beginTransaction()
    try {
        wdb.insert("orders", null, ContentValues().apply {
            put("id", o.no)
            put("table_name", if (o.pickup) "Online Pickup" else "Online Delivery")
            // Totals and item prices are stored as cents through Money.toCents, not as the Double
            // carried by the order.
            put("total", Money.toCents(o.total))
            put("created_at", System.currentTimeMillis())
            put("paid", 0)
            put("order_type", if (o.pickup) "To Go" else "Delivery")
            put("tax_pct", o.taxRate)
            put("tip_pct", 0.0)
            put("guests", 1)
            // A blank pay type falls back to Cash, so both an empty string and an all-space string
            // are stored as Cash.
            put("payment_method", o.payType.ifBlank { "Cash" })
            put("saved_by", "online")
            put("paid_by", "online")
            put("customer_name", o.customer)
            put("customer_phone", o.phone)
            put("customer_address", o.address)
            put("refunded_by", "")
        })
        for (item in o.items) {
            wdb.insert("order_items", null, ContentValues().apply {
                put("order_id", o.no)
                put("item_name", item.name)
                put("price", Money.toCents(item.price))
                put("qty", item.qty)
            })
        }
        // Without this call, endTransaction rolls back every insert above.
        db.setTransactionSuccessful()
    } finally { db.endTransaction() }
}
