/*
 * Builds the kitchen queue from unpaid, unvoided orders plus orders whose online_orders status is
 * not done or void. These are merged without duplicates, sorted by creation time, and each is
 * paired with its items.
 */
package com.example.restaurantpos.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PosRepository.getKitchenTickets(): List<KitchenTicket> = withContext(Dispatchers.IO) {
    val orders = mutableListOf<Order>()
    val seen = hashSetOf<String>()
    // Kitchen queue holds the open orders plus orders still active in online_orders.
    val cursor = db.rawQuery(
        "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, change, saved_by, paid_by, customer_name, customer_phone, customer_address, split_group, voided, voided_by, discount, coupon_code, void_reason FROM orders WHERE paid = 0 AND voided = 0",
        null
    )
    while (cursor.moveToNext()) {
        val o = cursor.readOrderRow()
        // The seen set keeps an order that matches both queries only once, taken from this first
        // query.
        if (seen.add(o.id)) orders.add(o)
    }
    cursor.close()

    // This query has no paid filter, so a paid online order stays queued until its status becomes
    // done or void; its column list matches the first query so readOrderRow reads both alike.
    val onlineCursor = db.rawQuery(
        "SELECT o.id, o.table_name, o.total, o.created_at, o.paid, o.refunded, o.refunded_by, o.order_type, o.tax_pct, o.gratuity_pct, o.tip_pct, o.guests, o.payment_method, o.change, o.saved_by, o.paid_by, o.customer_name, o.customer_phone, o.customer_address, o.split_group, o.voided, o.voided_by, o.discount, o.coupon_code, o.void_reason FROM orders o JOIN online_orders n ON n.no = o.id WHERE o.voided = 0 AND n.status NOT IN ('done', 'void')",
        null
    )
    while (onlineCursor.moveToNext()) {
        val o = onlineCursor.readOrderRow()
        if (seen.add(o.id)) orders.add(o)
    }
    onlineCursor.close()

    orders.sortBy { it.createdAt }
    orders.map { KitchenTicket(it, getItemsForOrderInternal(it.id)) }
}
