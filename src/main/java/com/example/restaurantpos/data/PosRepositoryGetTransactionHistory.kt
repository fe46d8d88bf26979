/*
 * Fetches the most recent finished orders (paid, refunded or voided), newest first. It can keep
 * only those created at or after startMillis, and it maps each row through readOrderRow.
 */
package com.example.restaurantpos.data

suspend fun PosRepository.getTransactionHistory(
    limit: Int,
    startMillis: Long? = null
): List<Order> {
    val result = mutableListOf<Order>()
    // Clamps the row count, so 0 becomes 1 and 5000 becomes 1000.
    val safeLimit = limit.coerceIn(1, 1000)

    val whereClause = buildString {
        append("(paid = 1 OR refunded = 1 OR voided = 1)")
        if (startMillis != null) {
            append(" AND created_at >= ?")
        }
    }
    // Arguments must follow placeholder order: the created_at bound comes first, and the LIMIT
    // value is always bound last.
    val args = if (startMillis != null) {
        arrayOf(startMillis.toString(), safeLimit.toString())
    } else {
        arrayOf(safeLimit.toString())
    }
    val c = db.rawQuery(
        "SELECT id, table_name, total, created_at, paid, refunded, refunded_by, order_type, tax_pct, gratuity_pct, tip_pct, guests, payment_method, change, saved_by, paid_by, customer_name, customer_phone, customer_address, split_group, voided, voided_by, discount, coupon_code, void_reason FROM orders WHERE $whereClause ORDER BY created_at DESC LIMIT ?",
        args
    )
    while (c.moveToNext()) result.add(readOrderRow(c))
    c.close()
    return result
}
